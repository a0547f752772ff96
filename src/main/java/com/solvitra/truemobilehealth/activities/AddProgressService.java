/*
 * Plugs the offline add queue into ProgressQueueService. Each queued Progress is posted whole
 * through addProgress, and the shared service removes it from that list once the server accepts
 * it.
 */
package com.solvitra.truemobilehealth.activities;

import com.solvitra.truemobilehealth.ApiEndpoints;
import com.solvitra.truemobilehealth.AppHelper;

import java.util.List;

import retrofit2.Call;

/**
 * Sends the progress entries added while offline.
 */
public class AddProgressService extends ProgressQueueService {
    @Override
    List<Progress> queue() {
        return AppHelper.getOfflineProgressAdd();
    }

    @Override
    Call<?> send(ApiEndpoints api, String token, Progress progress) {
        return api.addProgress(token, progress);
    }
}
