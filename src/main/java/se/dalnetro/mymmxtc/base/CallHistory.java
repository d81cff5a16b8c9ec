/*
 * Tracks the call in progress and, when it ends, files it at the front of the history list held by
 * Core, persisting that list through ArraySerializer under a fixed file name. newCallLog opens a
 * record, setCallAnswered marks it and clearCallLog closes it, so each call needs them in that
 * order. The missed-call flag on Core is recomputed or reset by load, clearAll and
 * clearMissedCalls.
 */
package se.dalnetro.mymmxtc.base;

import java.util.List;

public class CallHistory
{
    /**
     * Record of the call in progress; it is null between calls, which makes setCallAnswered and
     * clearCallLog do nothing. Calling newCallLog again replaces an unfinished record without
     * keeping it.
     */
    private static CallLogItem callLog;
    private static CallLogItem previousCallLog;

    public static void newCallLog(int direction, String displayAddress, String sipAddress)
    {
        callLog = new CallLogItem(direction, displayAddress, sipAddress);
        callLog.setStartTime(System.currentTimeMillis());
    }

    public static void setCallAnswered()
    {
        if(callLog != null) callLog.setAnswered(true);
    }

    public static void clearCallLog()
    {
        if(callLog != null)
        {
            final Core core = Core.getInstance();

            // An incoming call still unanswered at hang-up becomes a missed call; the icon refresh
            // is posted to the UI handler so it runs on that handler's thread.
            if(callLog.getDirection() == CallLogItem.DIRECTION_INCOMING && !callLog.isAnswered())
            {
                callLog.setDirection(CallLogItem.MISSED_CALL);
                core.setHaveMissedCalls(true);
                core.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        core.updateMainTabIcons();
                    }
                });
            }

            // Setting the stop time here lets setStopTime derive the duration from the start time
            // stamped in newCallLog.
            callLog.setStopTime(System.currentTimeMillis());

            if(core.isAllowedToSaveText())
            {
                if(!core.getCurrentReceivedChat().isEmpty()) {
                    callLog.setIncomingText(core.getCurrentReceivedChat());
                }
                if(!core.getCurrentSentChat().isEmpty())
                {
                    callLog.setOutgoingText(core.getCurrentSentChat());
                }
            }

            List<CallLogItem> callHistory = core.getCallHistoryList();
            callHistory.add(0,callLog);

            // Index 0 is the newest, so this keeps the 30 most recent: with 30 stored, adding one
            // gives 31 and the oldest, at index 30, is dropped.
            while(callHistory.size() > 30)
            {
                callHistory.remove(30);
            }

            save();
            previousCallLog = callLog;
            callLog = null;
        }
    }

    public static CallLogItem getPreviousCallLog()
    {
        return previousCallLog;
    }

    public static void save()
    {
        ArraySerializer<CallLogItem> callLogStorage = new ArraySerializer<>();
        Core core = Core.getInstance();
        callLogStorage.save("myMMXtcCallHistory", core.getCallHistoryList());
    }

    public static void load()
    {
        ArraySerializer<CallLogItem> callLogStorage = new ArraySerializer<>();
        List<CallLogItem> list = callLogStorage.load("myMMXtcCallHistory");
        Core core = Core.getInstance();
        // Refills the existing list in place instead of replacing it, so the list object returned
        // by Core stays the same.
        core.getCallHistoryList().clear();
        core.getCallHistoryList().addAll(list);
        core.setHaveMissedCalls(CallHistory.haveMissedCalls());
    }

    public static boolean haveMissedCalls()
    {
        Core core = Core.getInstance();
        for(CallLogItem itm : core.getCallHistoryList())
        {
            if(itm.getDirection() == CallLogItem.MISSED_CALL && !itm.isCleared())
                return true;
        }
        return false;
    }

    public static void clearAll()
    {
        Core core = Core.getInstance();
        core.getCallHistoryList().clear();
        save();
        core.setHaveMissedCalls(false);
        core.updateMainTabIcons();
    }

    public static void clearMissedCalls()
    {
        Core core = Core.getInstance();
        boolean changed = false;
        for(CallLogItem itm : core.getCallHistoryList())
        {
            if(itm.getDirection() == CallLogItem.MISSED_CALL && !itm.isCleared())
            {
                itm.clear();
                changed = true;
            }
        }
        // The file is rewritten only if some entry changed, but the flag on Core is reset either
        // way.
        if(changed) save();
        core.setHaveMissedCalls(false);
    }
}
