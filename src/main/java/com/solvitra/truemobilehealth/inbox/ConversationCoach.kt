/*
 * Holds one coach entry for a conversation list in mutable fields. Only coachId must be given; the
 * rest default to null or zero and can be filled in later.
 */
package com.solvitra.truemobilehealth.inbox

class ConversationCoach{

    var coachId : Int = 0
    var conversationId : Int? = null
    var timestamp: String? = null
    var coachName: String? = null
    var coachPhoneNumber: String? = null
    var unreadCount = 0

    constructor(
        coachId: Int,
        conversationId: Int? = null,
        timestamp: String? = null,
        coachName: String? = null,
        coachPhoneNumber: String? = null,
        unreadCount: Int = 0
    ){
        this.coachId = coachId
        this.conversationId = conversationId
        this.timestamp = timestamp
        this.coachName = coachName
        this.coachPhoneNumber = coachPhoneNumber
        this.unreadCount = unreadCount
    }
}
