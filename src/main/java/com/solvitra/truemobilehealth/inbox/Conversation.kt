package com.solvitra.truemobilehealth.inbox

import com.google.gson.annotations.SerializedName

/**
 * A conversation between the client and a coach.
 */
class Conversation(
    var id: Int = 0,
    @SerializedName("client_id") var clientId: Int = 0,
    @SerializedName("coach_id") var coachId: Int = 0,
    @SerializedName("coach_name") var coachName: String? = null,
    @SerializedName("coach_phone") var coachPhone: String? = null,
    @SerializedName("last_message_id") var lastMessageId: Int = 0,
    @SerializedName("updated_at") var updatedAt: String? = null
)
