/*
 * Sends locally queued event, goal and reminder changes to the server whenever a connectivity
 * broadcast arrives and the device has an active, connected network. doPendingOperations reads
 * every pending-operation row, loads the local record each row points to, and sorts it into
 * per-kind lists. Additions go out as one batch per entity type, while modifications and deletions
 * go out one call per record. Each success callback deletes the matching pending rows, plus the
 * tombstone or the local table where needed. Error callbacks only log, so a failed operation stays
 * queued for the next broadcast; nothing in doPendingOperations waits on the callbacks.
 */
package com.example.clientapp.dgh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valtazo.RESTLayer.UserManager;
import com.valtazo.RESTLayer.cache.persistence.EventStruct;
import com.valtazo.RESTLayer.cache.persistence.EventsDB;
import com.valtazo.RESTLayer.cache.persistence.GoalStruct;
import com.valtazo.RESTLayer.cache.persistence.GoalsDB;
import com.valtazo.RESTLayer.cache.persistence.PendingOperation;
import com.valtazo.RESTLayer.cache.persistence.PendingOperationsDB;
import com.valtazo.RESTLayer.cache.persistence.ReminderStruct;
import com.valtazo.RESTLayer.cache.persistence.RemindersDB;
import com.valtazo.RESTLayer.callbacks.AddEventsCallback;
import com.valtazo.RESTLayer.callbacks.AddGoalCallback;
import com.valtazo.RESTLayer.callbacks.AddReminderCallback;
import com.valtazo.RESTLayer.callbacks.DeleteGoalCallback;
import com.valtazo.RESTLayer.callbacks.DeleteReminderCallback;
import com.valtazo.RESTLayer.callbacks.ModifyGoalCallback;
import com.valtazo.RESTLayer.callbacks.ModifyReminderCallback;
import com.valtazo.RESTLayer.exceptions.HTTPException;
import com.valtazo.RESTLayer.marshalling.model.Event;
import com.valtazo.RESTLayer.marshalling.model.Events;
import com.valtazo.RESTLayer.marshalling.model.Goal;
import com.valtazo.RESTLayer.marshalling.model.Goals;
import com.valtazo.RESTLayer.marshalling.model.Reminders;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver whose only state lives in the databases; all work is done by static methods, so the
 * sync can also be started without a broadcast.
 */
public class DGHConnectivityChangeListener extends BroadcastReceiver {

    /**
     * Any intent delivered here triggers the check; the intent's action and extras are not read,
     * so the decision rests only on isOnline.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isOnline(context))
            doPendingOperations(context);
        else
            Log.d("NET", "not connected ");
    }

    /**
     * Public entry point that runs a full sync pass; a caller outside the receiver should check
     * isOnline first, as onReceive does.
     */
    public static void doPendingOperations(Context context) {
        Log.d("NET", "connected ");
        PendingOperationsDB poDB = new PendingOperationsDB(context);
        // This is a snapshot taken once, and every batch below is built from it.
        List<PendingOperation> ops = poDB.getAllPendingOperations();

        EventsDB evDB = new EventsDB(context);
        // Holds the IDs of pending-operation rows, not entity IDs, in the same order as the events
        // added to evs, so a batch success can delete exactly these rows.
        List<Long> addEventOpIDs = new ArrayList<>();

        GoalsDB goalsDB = new GoalsDB(context);
        List<Goal> goalToAdd = new ArrayList<>();
        List<Long> addGoalOpIDs = new ArrayList<>();
        List<GoalStruct> goalToUpdate = new ArrayList<>();
        // Modify and delete lists keep whole PendingOperation objects because each record is later
        // matched back to its row through entity_ID and getID.
        List<PendingOperation> updateGoalOpIDs = new ArrayList<>();
        List<GoalStruct> goalToDelete = new ArrayList<>();
        List<PendingOperation> deleteGoalOpIDs = new ArrayList<>();

        RemindersDB remindersDB = new RemindersDB(context);
        List<ReminderStruct> reminderToAdd = new ArrayList<>();
        List<Long> addReminderOpIDs = new ArrayList<>();
        List<ReminderStruct> reminderToUpdate = new ArrayList<>();
        List<PendingOperation> updateReminderOpIDs = new ArrayList<>();
        List<ReminderStruct> reminderToDelete = new ArrayList<>();
        List<PendingOperation> deleteReminderOpIDs = new ArrayList<>();

        Events evs = new Events();

        // An entry whose local record cannot be found is skipped with continue, so it is neither
        // sent nor logged and stays in the pending table. An entry with an unknown entity name or
        // operation matches no branch and is only logged.
        for (PendingOperation po : ops) {
            // The constant is on the left so a null entity_name just fails the match.
            if ("event".equals(po.entity_name) && po.operation.equals("ADD")) {
                EventStruct es = evDB.getEventFromKey(po.entity_ID);
                if (es == null)
                    continue;

                // Converts the stored form into the wire model before it is added to the single
                // Events batch.
                Event e = EventStruct.eventFromStruct(es);
                evs.getEvents().add(e);
                addEventOpIDs.add(po.getID());
            }     // GOALS
            else if ("goal".equals(po.entity_name) && po.operation.equals("ADD")) {
                GoalStruct gs = goalsDB.getGoalByID(po.entity_ID);
                if (gs == null)
                    continue;
                goalToAdd.add(gs.goal);
                addGoalOpIDs.add(po.getID());
            } else if ("goal".equals(po.entity_name) && po.operation.equals("MODIFY")) {
                GoalStruct gs = goalsDB.getGoalByID(po.entity_ID);
                if (gs == null)
                    continue;
                goalToUpdate.add(gs);
                updateGoalOpIDs.add(po);
            } else if ("goal".equals(po.entity_name) && po.operation.equals("DELETE")) {
                // Deletions are looked up in the separate deleted-goals store, since the live goal
                // row is gone by the time the delete is queued.
                GoalStruct gs = goalsDB.getDeletedGoalByID(po.entity_ID);
                if (gs == null)
                    continue;
                goalToDelete.add(gs);
                deleteGoalOpIDs.add(po);
            }     // REMINDERS
            else if ("reminder".equals(po.entity_name) && po.operation.equals("ADD")) {
                ReminderStruct r = remindersDB.getReminderByLocalID(po.entity_ID);
                if (r == null)
                    continue;
                reminderToAdd.add(r);
                addReminderOpIDs.add(po.getID());
            } else if ("reminder".equals(po.entity_name) && po.operation.equals("MODIFY")) {
                ReminderStruct r = remindersDB.getReminderByLocalID(po.entity_ID);
                if (r == null)
                    continue;
                reminderToUpdate.add(r);
                updateReminderOpIDs.add(po);
            } else if ("reminder".equals(po.entity_name) && po.operation.equals("DELETE")) {
                // As with goals, a queued reminder deletion reads the record from the deleted
                // list, keyed by local ID.
                ReminderStruct r = remindersDB.getDeletedReminderByLocalID(po.entity_ID);
                if (r == null)
                    continue;
                reminderToDelete.add(r);
                deleteReminderOpIDs.add(po);
            }
            // Reached for every entry that was queued for upload and for every entry no branch
            // recognised, but not for ones skipped by continue.
            Log.d("NET", "PENDING: " + po.entity_name + " " + po.entity_ID + " " + po.operation);
        }

        // EVENTS
        if (!evs.getEvents().isEmpty())
            uploadEvents(evs, addEventOpIDs, context);

        // GOALS
        if (!goalToAdd.isEmpty()) {
            // All queued goal additions are wrapped into one Goals container so they go out in a
            // single request.
            Goals gs = new Goals();
            gs.getGoals().addAll(goalToAdd);
            uploadGoalsToAdd(gs, addGoalOpIDs, context);
        }

        if (!goalToUpdate.isEmpty())
            uploadUpdatedGoals(goalToUpdate, updateGoalOpIDs, context);

        if (!goalToDelete.isEmpty())
            deleteGoals(goalToDelete, deleteGoalOpIDs, context);

        // REMINDERS
        if (!reminderToAdd.isEmpty()) {
            Reminders reminders = new Reminders();
            // Only the rm model of each stored reminder is sent; the local wrapper stays behind.
            for (ReminderStruct r : reminderToAdd)
                reminders.getReminders().add(r.rm);
            uploadRemindersToAdd(reminders, addReminderOpIDs, context);
        }

        if (!reminderToUpdate.isEmpty())
            uploadUpdatedReminders(reminderToUpdate, updateReminderOpIDs, context);

        if (!reminderToDelete.isEmpty())
            uploadDeletedReminders(reminderToDelete, deleteReminderOpIDs, context);

        // Re-reads the table rather than reusing ops, so the message appears only if no rows
        // remain at this moment.
        if (poDB.getAllPendingOperations().size() == 0)
            Log.d("NET", "Pending operation clear ");
    }

    /**
     * For each tombstoned reminder, a linear search finds the pending row whose entity_ID equals
     * the decimal text of localID; for example localID 42 matches entity_ID "42". If several rows
     * match, the first one in list order is used.
     */
    private static void uploadDeletedReminders(final List<ReminderStruct> reminderToDelete, final List<PendingOperation> deleteReminderOpIDs, final Context context) {

        for (ReminderStruct r : reminderToDelete) {
            PendingOperation poToDelete = null;
            for (PendingOperation po : deleteReminderOpIDs) {
                if (String.valueOf(r.localID).equals(po.entity_ID)) {
                    poToDelete = po;
                    break;
                }
            }
            // no matching pending operation: skip this reminder
            if (poToDelete == null)
                continue;

            UserManager um = UserManager.getInstance();

            // A local class per loop iteration binds this reminder's row and the context, so each
            // asynchronous result acts only on its own operation.
            final class ActualDeleteReminderCallback extends DeleteReminderCallback {

                PendingOperation _po;
                Context context;

                public ActualDeleteReminderCallback(PendingOperation po, Context ctx) {
                    _po = po;
                    context = ctx;
                }

                @Override
                public void onDeleteReminderSuccess() {
                    Log.d("TEST", "onModifyReminderSuccess");

                    PendingOperationsDB poDB = new PendingOperationsDB(context);
                    // The pending row is removed first, then the tombstone. entity_ID parses back
                    // to the local ID because it matched String.valueOf(localID), so "42" becomes
                    // 42L.
                    poDB.deletPendingOperationWithID(_po.getID());

                    RemindersDB rdb = new RemindersDB(context);
                    rdb.deleteReminderFromDeletedListWithID(Long.parseLong(_po.entity_ID));
                }

                @Override
                public void onDeleteReminderHTTPError(HTTPException exception) {
                    // Failures leave both the pending row and the tombstone in place, so the
                    // delete is retried on a later sync.
                    Log.d("ACT_SECRET", "onModifyReminderHTTPError");
                }

                @Override
                public void onDeleteReminderError(Exception exception) {
                    Log.d("ACT_SECRET", "onModifyReminderError");
                }
            }

            um.deleteReminder(context, r.rm, new ActualDeleteReminderCallback(poToDelete, context));
        }
    }

    /**
     * Follows the same lookup as uploadDeletedReminders, but reads from the live reminder records
     * and sends each one as a modify call.
     */
    private static void uploadUpdatedReminders(final List<ReminderStruct> reminderToUpdate, final List<PendingOperation> updateReminderOpIDs, final Context context) {
        for (ReminderStruct r : reminderToUpdate) {
            PendingOperation poToModify = null;
            for (PendingOperation po : updateReminderOpIDs) {
                if (String.valueOf(r.localID).equals(po.entity_ID)) {
                    poToModify = po;
                    break;
                }
            }
            // no matching pending operation: skip this reminder
            if (poToModify == null)
                continue;

            UserManager um = UserManager.getInstance();

            final class ActualModifyReminderCallback extends ModifyReminderCallback {

                PendingOperation _po;
                Context context;

                public ActualModifyReminderCallback(PendingOperation po, Context ctx) {
                    _po = po;
                    context = ctx;
                }

                @Override
                public void onModifyReminderSuccess() {
                    Log.d("TEST", "onModifyReminderSuccess");

                    PendingOperationsDB poDB = new PendingOperationsDB(context);
                    // Only the queue row is cleared; the local reminder is left as already edited.
                    poDB.deletPendingOperationWithID(_po.getID());
                }

                @Override
                public void onModifyReminderHTTPError(HTTPException exception) {
                    Log.d("ACT_SECRET", "onModifyReminderHTTPError");
                }

                @Override
                public void onModifyReminderError(Exception exception) {
                    Log.d("ACT_SECRET", "onModifyReminderError");
                }
            }

            um.modifyReminder(context, r.rm, new ActualModifyReminderCallback(poToModify, context));
        }
    }

    /**
     * All queued reminder additions are sent as one request, so a success clears every listed row
     * together and a failure leaves all of them queued.
     */
    private static void uploadRemindersToAdd(Reminders rs, final List<Long> addReminderOpIDs, final Context context) {
        UserManager um = UserManager.getInstance();

        final class ActualAddReminderCallback extends AddReminderCallback {

            /**
             * The list passed in is stored as is, not copied, so it must not be changed after the
             * call.
             */
            List<Long> _opIDs;
            Context context;

            public ActualAddReminderCallback(List<Long> opIDs, Context ctx) {
                _opIDs = opIDs;
                context = ctx;
            }

            @Override
            public void onAddReminderSuccess() {
                PendingOperationsDB poDB = new PendingOperationsDB(context);
                for (long id : _opIDs)
                    poDB.deletPendingOperationWithID(id);
                // The server gives the reminders their ids: the list reads them back from it.
                new RemindersDB(context).deleteAllReminders();
                Log.d("TEST", "Event Added");
            }

            @Override
            public void onAddReminderHTTPError(HTTPException exception) {
                Log.d("ACT_SECRET", "onAddReminderHTTPError");
            }

            @Override
            public void onAddReminderError(Exception exception) {
                Log.d("ACT_SECRET", "onAddReminderError");
            }
        }

        um.addReminders(context, rs, new ActualAddReminderCallback(addReminderOpIDs, context));
    }

    /**
     * For each modified goal, finds its pending row by comparing the decimal text of localID with
     * entity_ID, skips goals that have no row, and sends one modify request per goal.
     */
    private static void uploadUpdatedGoals(final List<GoalStruct> goalToUpdate, final List<PendingOperation> updateGoalPendingOs, final Context context) {
        for (GoalStruct gs : goalToUpdate) {
            PendingOperation poToModify = null;
            for (PendingOperation po : updateGoalPendingOs) {
                if (String.valueOf(gs.localID).equals(po.entity_ID)) {
                    poToModify = po;
                    break;
                }
            }
            // no matching pending operation: skip this goal
            if (poToModify == null)
                continue;

            UserManager um = UserManager.getInstance();

            final class ActualModifyGoalCallback extends ModifyGoalCallback {

                PendingOperation _po;
                Context context;

                public ActualModifyGoalCallback(PendingOperation po, Context ctx) {
                    _po = po;
                    context = ctx;
                }

                @Override
                public void onModifyGoalSuccess() {
                    Log.d("TEST", "onModifyGoalSuccess");

                    PendingOperationsDB poDB = new PendingOperationsDB(context);
                    // Only the queue row goes on success; the stored goal is already up to date
                    // locally.
                    poDB.deletPendingOperationWithID(_po.getID());
                }

                @Override
                public void onModifyGoalHTTPError(HTTPException exception) {
                    // The error paths keep the pending row, so the modify is sent again on a later
                    // pass.
                    Log.d("ACT_SECRET", "onModifyGoalHTTPError");
                }

                @Override
                public void onModifyGoalError(Exception exception) {
                    Log.d("ACT_SECRET", "onModifyGoalError");
                }
            }

            um.modifyGoal(context, gs.goal, new ActualModifyGoalCallback(poToModify, context));
        }
    }

    /**
     * Sends one delete per tombstoned goal that has a matching pending row.
     */
    private static void deleteGoals(final List<GoalStruct> goalToDelete, final List<PendingOperation> deleteGoalPendingOs, final Context context) {
        for (GoalStruct gs : goalToDelete) {
            PendingOperation poToDelete = null;
            for (PendingOperation po : deleteGoalPendingOs) {
                if (String.valueOf(gs.localID).equals(po.entity_ID)) {
                    poToDelete = po;
                    break;
                }
            }
            // no matching pending operation: skip this goal
            if (poToDelete == null)
                continue;

            UserManager um = UserManager.getInstance();

            final class ActualDeleteGoalCallback extends DeleteGoalCallback {

                PendingOperation _po;
                Context context;

                public ActualDeleteGoalCallback(PendingOperation po, Context ctx) {
                    _po = po;
                    context = ctx;
                }

                @Override
                public void onDeleteGoalSuccess() {
                    Log.d("TEST", "onModifyGoalSuccess");

                    PendingOperationsDB poDB = new PendingOperationsDB(context);
                    GoalsDB gdb = new GoalsDB(context);
                    // Unlike the reminder path, the deleted-goals store is keyed by the raw
                    // entity_ID string, and the tombstone is removed before the queue row.
                    gdb.removeGoalFromDeletedGoals(_po.entity_ID);
                    poDB.deletPendingOperationWithID(_po.getID());
                }

                @Override
                public void onDeleteGoalHTTPError(HTTPException exception) {
                    Log.d("ACT_SECRET", "onModifyGoalHTTPError");
                }

                @Override
                public void onDeleteGoalError(Exception exception) {
                    Log.d("ACT_SECRET", "onModifyGoalError");
                }
            }

            um.deleteGoal(context, gs.goal, new ActualDeleteGoalCallback(poToDelete, context));
        }
    }

    /**
     * All queued goal additions go to the server in one request through a callback that holds the
     * row IDs.
     */
    private static void uploadGoalsToAdd(Goals goals, final List<Long> addGoalOpIDs, final Context context) {
        UserManager um = UserManager.getInstance();

        final class ActualAddGoalCallback extends AddGoalCallback {

            List<Long> _opIDs;
            Context context;

            public ActualAddGoalCallback(List<Long> opIDs, Context ctx) {
                _opIDs = opIDs;
                context = ctx;
            }

            @Override
            public void onAddGoalSuccess() {
                // The same batch of rows is cleared together because one request carried all of
                // them.
                PendingOperationsDB poDB = new PendingOperationsDB(context);
                for (long id : _opIDs)
                    poDB.deletPendingOperationWithID(id);
                // The server gives the goals their ids: the list reads them back from it.
                new GoalsDB(context).deleteAllGoals();
                Log.d("TEST", "Event Added");
            }

            @Override
            public void onAddGoalHTTPError(HTTPException exception) {
                Log.d("ACT_SECRET", "onAddGoalHTTPError");
            }

            @Override
            public void onAddGoalError(Exception exception) {
                Log.d("ACT_SECRET", "onAddGoalError");
            }
        }

        um.addGoals(context, goals, new ActualAddGoalCallback(addGoalOpIDs, context));
    }

    /**
     * Sends the single Events batch; success removes exactly the rows collected in opIDs.
     */
    private static void uploadEvents(Events evs, List<Long> opIDs, final Context context) {

        UserManager um = UserManager.getInstance();

        final class ActualAddEventsCallback extends AddEventsCallback {

            List<Long> _opIDs;
            Context context;

            public ActualAddEventsCallback(List<Long> opIDs, Context ctx) {
                _opIDs = opIDs;
                context = ctx;
            }

            @Override
            public void onAddEventsSuccess() {
                PendingOperationsDB poDB = new PendingOperationsDB(context);
                for (long id : _opIDs)
                    poDB.deletPendingOperationWithID(id);
                Log.d("TEST", "Event Added");
            }

            @Override
            public void onAddEventsHTTPError(HTTPException e) {
                // Errors are only logged, so the event rows stay queued for the next connectivity
                // change.
                Log.d("TEST", "onAddEventsHTTPError");
            }

            @Override
            public void onAddEventsError(Exception e) {
                Log.d("TEST", "onAddEventsError");
            }
        }
        um.addEvents(context, evs, new ActualAddEventsCallback(opIDs, context));
    }

    /**
     * True only when an active network exists and reports connected; a null active network counts
     * as offline.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
