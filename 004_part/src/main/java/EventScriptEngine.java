/**
 * Runs byte-coded event scripts made of conditions and actions.
 */
public final class EventScriptEngine
{
    /**
     * Script bytes indexed as [side][slot][table][event position][script]; runScripts and
     * collectQueue decode each script array.
     */
    private static byte[][][][][][] scriptData = new byte[3][][][][][];
    /**
     * Event ids parallel to scriptData: scriptIndex[side][slot][table][i] names the event whose
     * scripts sit at scriptData[side][slot][table][i].
     */
    private static short[][][][] scriptIndex = new short[3][][][];
    /**
     * Table index in force for slot 0 and slot 1; a script with a target scene switches it.
     */
    public static short[] activeSlot = new short[2];
    /**
     * Tested by condition type 0 and changed by action 2, addressed by a single script byte.
     */
    public static short[] counters = new short[10];
    /**
     * Tested by condition type 1 and set by action 1, addressed by a two-byte index.
     */
    public static short[] values = new short[30];
    /**
     * Table index of the list runScripts is walking, compared with each script's target scene.
     */
    private static short currentScene;
    private static boolean dirty;
    /**
     * Indexed by event id, so event ids in active tables must stay below 30; set by collectQueue
     * for events owning a scene-changing script.
     */
    private static boolean[] marked = new boolean[30];
    /**
     * Ids from bytes 2-3 of scene-changing scripts; at most ten fit.
     */
    private static short[] queue = new short[10];
    private static int queueSize;
    /**
     * Read position shared by runScripts, collectQueue and readShort; each script pass sets it
     * before reading.
     */
    private static int cursor = 0;

    /**
     * Call this method to run a script.
     */
    public static void applyState(short eventId, short subId)
    {
        dirty = false;
        for (int side = 0; side < scriptData.length; side++)
        {
            short slot;
            byte[][][][][] slots;
            short[][][] tables;
            slots = scriptData[side];
            tables = scriptIndex[side];
            if (slots != null)
            {
                // Slot 0 runs only its active table; slot 1 runs table 0 first and then its active
                // table, so slot 1's table 0 scripts apply in every scene.
                for (slot = 0; slot < 2; slot++)
                {
                    if (slots[slot] != null)
                    {
                        if (slot != 0)
                        {
                            runScripts(slots[slot][0], tables[slot][0], eventId, subId, slot, (short)0);
                        }
                        // Read after the table 0 pass, so a scene switch made there already picks
                        // the table run next.
                        short idx = activeSlot[slot];
                        runScripts(slots[slot][idx], tables[slot][idx], eventId, subId, slot, idx);
                    }
                }
            }
        }
    }

    private static void runScripts(byte[][][] scripts, short[] ids, short eventId, short subId, short slot, short slotIdx)
    {
        if (scripts == null)
        {
            return;
        }
        currentScene = slotIdx;
        int found = -1;
        // Linear search; the first matching event id wins, and an unknown event runs nothing.
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] == eventId)
            {
                found = i;
                break;
            }
        }
        if (found == -1)
        {
            return;
        }
        byte[][] candidate = scripts[found];
        if (candidate == null)
        {
            return;
        }
        // Every script of the event whose byte 0 equals subId runs in stored order; cursor is
        // reset to 4 for each, so a condition failing halfway leaves no stale position.
        for (int start = 0; start < candidate.length; start++)
        {
            byte[] script = candidate[start];
            if (script[0] != subId)
            {
                continue;
            }
            // Byte 1 is the target scene, negative for no switch; bytes 2-3 hold the id
            // collectQueue reads, so decoding starts at byte 4 with the condition count.
            short targetScene = script[1];
            cursor = 4;

            byte condCount = script[cursor++];
            boolean condMet = true;
            // All conditions must hold; the loop stops at the first failure.
            for (int ci = 0; ci < condCount; ci++)
            {
                // Types 0 and 1 read a comparator, an index and an expected value; any other type
                // consumes only its type byte.
                byte typ = script[cursor++];
                switch (typ)
                {
                case 0:
                case 1:
                    {
                        short cmp = script[cursor++];
                        short idx;
                        if (typ == 1)
                        {
                            idx = readShort(script);
                        }
                        else
                        {
                            idx = script[cursor++];
                        }
                        short expected = script[cursor++];
                        short actual = (typ == 0 ? counters : values)[idx];
                        // Comparator 0 needs actual == expected, 1 needs actual < expected, 2
                        // needs actual >= expected; an unknown comparator passes. Example:
                        // comparator 1 with expected 5 passes for 4 and fails for 5.
                        switch (cmp)
                        {
                        case 0:
                            if (actual != expected)
                            {
                                condMet = false;
                            }
                            break;
                        case 1:
                            if (actual >= expected)
                            {
                                condMet = false;
                            }
                            break;
                        case 2:
                            if (actual < expected)
                            {
                                condMet = false;
                            }
                            break;
                        }
                        break;
                    }
                default:
                    break;
                }
                if (!condMet)
                {
                    break;
                }
            }
            if (!condMet)
            {
                continue;
            }
            // Each action kind reads its own operands; an unknown kind reads none.
            byte actCount = script[cursor++];
            for (int ai = 0; ai < actCount; ai++)
            {
                byte kind = script[cursor++];
                switch (kind)
                {
                case 0:
                    {
                        // Action 0: a two-byte event id handed to the scene's event queue.
                        short target = readShort(script);
                        Scene.getInstance().enqueueEvent(target);
                        break;
                    }
                case 1:
                    {
                        short targetId = readShort(script);
                        short newVal = script[cursor++];
                        short alt = script[cursor++];
                        short actual = values[targetId];
                        // With a non-negative alt this toggles: newVal 3 and alt 0 turn a current
                        // 3 into 0 and anything else into 3; a negative alt always stores newVal.
                        // The scene is told the result.
                        values[targetId] = (actual == newVal && alt >= 0) ? alt : newVal;
                        Scene.getInstance().handleEvent(targetId, values[targetId]);
                        break;
                    }
                case 2:
                    {
                        short cidx = script[cursor++];
                        short delta = script[cursor++];
                        // A zero delta means the next byte is an absolute value to store;
                        // otherwise the delta is added.
                        if (delta == 0)
                        {
                            short fixed = script[cursor++];
                            counters[cidx] = fixed;
                        }
                        else
                        {
                            counters[cidx] += delta;
                        }
                        break;
                    }
                case 3:
                    {
                        // Action 3: two event ids and a delay byte forwarded to the scene.
                        short from = readShort(script);
                        short to = readShort(script);
                        short delay = script[cursor++];
                        Scene.getInstance().enqueueEventWithValue(from, to, delay);
                        break;
                    }
                }
            }
            // A switch moves the slot's active table and rebuilds the flags and queue; the event's
            // remaining scripts still come from the old table.
            if (targetScene >= 0 && targetScene != currentScene)
            {
                activeSlot[slot] = targetScene;
                collectQueue();
            }
        }
    }

    public static void collectQueue()
    {
        // Flags and queue are rebuilt from scratch on every call.
        short m = 0;
        while (m < marked.length)
        {
            marked[m] = false;
            m++;
        }
        queueSize = 0;
        for (int side = 0; side < scriptData.length; side++)
        {
            short slot;
            byte[][][][][] slots;
            short[][][] tables;
            slots = scriptData[side];
            tables = scriptIndex[side];
            if (slots != null)
            {
                // Only slot 1 is scanned, and only its active table.
                for (slot = 1; slot < 2; slot++)
                {
                    if (slots[slot] == null)
                    {
                        continue;
                    }
                    short idx = activeSlot[slot];
                    byte[][][] entry = slots[slot][idx];
                    if (entry == null)
                    {
                        continue;
                    }
                    for (int i = 0; i < entry.length; i++)
                    {
                        byte[][] scripts = entry[i];
                        if (scripts == null)
                        {
                            continue;
                        }
                        for (int s = 0; s < scripts.length; s++)
                        {
                            byte[] script = scripts[s];
                            if (script == null)
                            {
                                continue;
                            }
                            short targetScene = script[1];
                            // A script counts when its target scene is set and differs from the
                            // active table.
                            if (targetScene != idx && targetScene >= 0)
                            {
                                marked[tables[slot][idx][i]] = true;
                                if (script.length > 2)
                                {
                                    // Bytes 2-3 hold a big-endian id; only non-negative ids are
                                    // queued.
                                    cursor = 2;
                                    short id = readShort(script);
                                    if (id >= 0)
                                    {
                                        queue[queueSize++] = id;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static short readShort(byte[] data)
    {
        // High byte then low byte, each masked to 0-255 before combining: bytes 0x01, 0x2C give
        // 300 and 0xFF, 0xFF give -1. Advances cursor by two.
        return (short)((short)(data[cursor++] << 8 & 0xff00) + ((short)data[cursor++] & 0xff));
    }

    public static void initSlots()
    {
        // Runs once, pointing slot 1 at table 1 while slot 0 stays on table 0.
        for (int i = 1; i < 2; i++)
        {
            activeSlot[1] = 1;
        }
    }

    public static void loadSlot(int side, int slot)
    {
        try
        {
            // Reads resource number side but stores it at outer position slot, the index
            // applyState walks; the read order, index cube, script bytes, then for slot 0 a
            // discarded boolean array, must match the resource layout.
            DataReader.openResource(side);
            scriptIndex[slot] = DataReader.readShortCube();
            scriptData[slot] = DataReader.readNestedBytes();
            if (slot == 0)
            {
                DataReader.readBooleanArray();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Closed whether or not reading failed; a failure keeps whichever arrays were already
            // assigned.
            DataReader.closeResource();
        }
        // Runs even after a failed load, so the queue reflects whatever is loaded.
        collectQueue();
    }
}
