/*
 * Checks DaemonTaskDaily's JSON form: the fields toTaskObject writes, and how parseTaskObject
 * merges an object into an existing task.
 */
package com.selvetor.common.net;

import org.json.JSONObject;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DaemonTaskDailyTest {
    private static DaemonCommand command(String text) {
        DaemonCommand command = new DaemonCommand();
        command.setCommand(text);
        return command;
    }

    @Test
    public void toTaskObjectGivesUtcCronSpecAndJoinedCommands() throws Exception {
        DaemonTaskDaily task = new DaemonTaskDaily("t1");
        // 510 minutes, which is 08:30, is expected as minute 30 of hour 0, eight hours earlier.
        // The spec string must match exactly, including its trailing space.
        task.setTimeMinutes(8 * 60 + 30);
        task.setCommands(Arrays.asList(command("echo a"), command("echo b")));
        JSONObject object = task.toTaskObject();
        assertEquals("30 0 * * ? ", object.getString("spec"));
        // Commands are joined with single newlines, with none after the last one.
        assertEquals("echo a\necho b", object.getString("commands"));
        assertEquals("t1", object.getString("id"));

        // Parsing the written object back restores both commands in order.
        DaemonTaskDaily parsed = new DaemonTaskDaily("t1").parseTaskObject(object);
        assertEquals(2, parsed.getCommands().size());
        assertEquals("echo b", parsed.getCommands().get(1).getCommand());
    }

    @Test
    public void parseTaskObjectOverwritesOnlyPresentKeysAndMakesACommandPerLine() throws Exception {
        DaemonTaskDaily task = new DaemonTaskDaily("t1");
        task.setName("kept");
        // name is absent from the object, so it stays "kept", while id, once and countdown are
        // overwritten. The commands text "a\n\nb" splits per line into three commands, and the
        // empty middle line becomes an empty command.
        task.parseTaskObject(new JSONObject("{\"id\":\"t2\",\"once\":true,\"countdown\":5,\"commands\":\"a\\n\\nb\"}"));
        assertEquals("t2", task.getTaskId());
        assertEquals("kept", task.getName());
        assertTrue(task.getOnce());
        assertEquals(5, task.getCountdown());
        assertEquals(3, task.getCommands().size());
        assertEquals("", task.getCommands().get(1).getCommand());
        assertEquals("b", task.getCommands().get(2).getCommand());
    }
}
