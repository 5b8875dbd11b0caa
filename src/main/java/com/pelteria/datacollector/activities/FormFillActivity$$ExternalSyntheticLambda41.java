package com.pelteria.datacollector.activities;

import com.pelteria.datacollector.database.LocalSubmissionEntity;

/**
 * Runnable that holds the activity and six values. When run, it passes the values to the
 * activity's saveSubmission lambda body in the same order they were given.
 */
public final class FormFillActivity$$ExternalSyntheticLambda41 implements Runnable {
    public final FormFillActivity f$0;
    public final boolean f$1;
    public final boolean f$2;
    public final String f$3;
    public final LocalSubmissionEntity f$4;
    public final String f$5;
    public final boolean f$6;

    public FormFillActivity$$ExternalSyntheticLambda41(FormFillActivity formFillActivity, boolean z, boolean z2, String str, LocalSubmissionEntity localSubmissionEntity, String str2, boolean z3) {
        this.f$0 = formFillActivity;
        this.f$1 = z;
        this.f$2 = z2;
        this.f$3 = str;
        this.f$4 = localSubmissionEntity;
        this.f$5 = str2;
        this.f$6 = z3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$saveSubmission$56$com_pelteria_datacollector_activities_FormFillActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
