package com.solvitra.truemobilehealth.inbox

import com.google.gson.annotations.SerializedName

/**
 * One message of a conversation; senderType is "Client" for the client's own.
 */
class Message(
    var id: Int = 0,
    @SerializedName("conversation_id") var conversationId: Int = 0,
    var body: String? = null,
    @SerializedName("sender_type") var senderType: String? = null,
    @SerializedName("service_type") var serviceType: String? = null,
    @SerializedName("created_at") var time: String? = null,
    var read: Boolean = false
)
