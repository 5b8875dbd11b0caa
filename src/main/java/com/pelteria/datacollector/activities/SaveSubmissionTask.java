package com.pelteria.datacollector.activities;

import com.pelteria.datacollector.database.LocalSubmissionEntity;

/**
 * Runnable that holds the activity and six values. When run, it passes the values to the
 * activity's writeSubmission in the same order they were given.
 */
public final class SaveSubmissionTask implements Runnable {
    public final FormFillActivity activity;
    public final boolean editing;
    public final boolean asDraft;
    public final String localId;
    public final LocalSubmissionEntity entity;
    public final String message;
    public final boolean syncAfter;

    public SaveSubmissionTask(FormFillActivity activity, boolean editing, boolean asDraft, String localId, LocalSubmissionEntity entity, String message, boolean syncAfter) {
        this.activity = activity;
        this.editing = editing;
        this.asDraft = asDraft;
        this.localId = localId;
        this.entity = entity;
        this.message = message;
        this.syncAfter = syncAfter;
    }

    @Override
    public final void run() {
        this.activity.writeSubmission(this.editing, this.asDraft, this.localId, this.entity, this.message, this.syncAfter);
    }
}
