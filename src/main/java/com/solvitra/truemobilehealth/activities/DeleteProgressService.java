/*
 * Plugs the offline delete queue into ProgressQueueService. Only each entry's id is sent through
 * deleteProgress, and the shared service drops the entry from that list once the server accepts
 * it.
 */
package com.solvitra.truemobilehealth.activities;

import com.solvitra.truemobilehealth.ApiEndpoints;
import com.solvitra.truemobilehealth.AppHelper;

import java.util.List;

import retrofit2.Call;

/**
 * Sends the progress deletions made while offline.
 */
public class DeleteProgressService extends ProgressQueueService {
    @Override
    List<Progress> queue() {
        return AppHelper.getOfflineProgressDel();
    }

    @Override
    Call<?> send(ApiEndpoints api, String token, Progress progress) {
        return api.deleteProgress(token, progress.getId());
    }
}
