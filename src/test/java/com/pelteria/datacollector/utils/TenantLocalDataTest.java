/*
 * Checks TenantLocalData.ensureScope. Called with the logged-in user and tenant, it returns false
 * and leaves a stored submission and an active form alone. Called with a different user id, it
 * returns true, sets the submission's deletedAt, and no active form remains.
 */
package com.pelteria.datacollector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelteria.datacollector.AppTestBase;
import com.pelteria.datacollector.database.AppDatabase;
import com.pelteria.datacollector.database.LocalFormEntity;
import com.pelteria.datacollector.database.LocalSubmissionEntity;

import org.junit.Test;

public class TenantLocalDataTest extends AppTestBase {

    @Test
    public void anotherUserClearsLocalDataTheSameUserKeepsIt() {
        login("collector1", "collect1");
        int me = session.getUserId();
        int tenant = session.getTenantId();
        AppDatabase db = AppDatabase.getInstance(app);
        LocalSubmissionEntity s = new LocalSubmissionEntity();
        s.localId = "mine";
        s.status = "pending";
        s.completionStatus = "draft";
        s.collectorId = me;
        s.tenantId = tenant;
        db.submissionDao().insert(s);
        LocalFormEntity form = new LocalFormEntity();
        form.id = 1;
        form.tenantId = tenant;
        form.name = "Property Inspection";
        form.isActive = true;
        db.formDao().insert(form);

        assertFalse(TenantLocalData.ensureScope(app, me, tenant, "demo"));
        assertEquals(0L, db.submissionDao().getByLocalId("mine").deletedAt);
        assertEquals(1, db.formDao().getAllActive().size());

        // Only the user id changes here (me + 1, with the same tenant and the same last argument),
        // and that alone makes the call clear the data.
        assertTrue(TenantLocalData.ensureScope(app, me + 1, tenant, "demo"));
        assertTrue(db.submissionDao().getByLocalId("mine").deletedAt > 0);
        assertTrue(db.formDao().getAllActive().isEmpty());
    }
}
