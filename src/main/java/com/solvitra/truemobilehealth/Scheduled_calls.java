package com.solvitra.truemobilehealth;

import java.util.List;

/**
 * The body of a video-call request.
 */
public class Scheduled_calls {
    private List<Invitee> invitees;

    public List<Invitee> getInvitees() { return invitees; }
    public void setInvitees(List<Invitee> invitees) { this.invitees = invitees; }
}
