package com.solnolix.etl.core.task.common;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskRecorder;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.OnTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Runs the task's code, with the variables put in, as an operating system command (through
 * "sh -c", or "cmd /c" on Windows). The command fails when its output holds the text of the
 * ERROR variable; otherwise, when the SUCCESS variable is set, it succeeds only if its output holds
 * that text, else when it exits with 0. TIMEOUT (seconds) limits how long it may run. The output
 * and exit code are left in the variables OUTPUT and EXIT_CODE. As an inline task it runs once per
 * record, the fields of the record being variables too, each value quoted as one argument of the shell.
 */
public class CmdTask extends OnTask {
    public static final String SUCCESS_VAR = "SUCCESS";
    public static final String ERROR_VAR = "ERROR";
    public static final String TIMEOUT_VAR = "TIMEOUT";
    public static final String OUTPUT_VAR = "OUTPUT";
    public static final String EXIT_CODE_VAR = "EXIT_CODE";

    @Override
    public TaskResult executeInlineTask(EtlConfig config, Task task, long index, Scenario scenario) throws Exception {
        DataSet dataSet = task.getDataSet();

        if (!Utils.isNothing(task.getCode()) && dataSet != null && index >= 0 && index < dataSet.getRecordCount()) {
            ListHashMap<String, Variable> vars = SqlTask.withRecord(task.getVariables(), dataSet,
                    dataSet.getRecord((int) index));

            for (int col = 0; col < dataSet.getFieldCount(); col++) {
                Variable var = vars.get(dataSet.getFieldDef(col).getName());
                var.setValue(quote(var.getValue()));
            }

            execute(config, task, vars);
        }

        return new TaskResult(TaskResult.TaskResultCode.CONTINUE);
    }

    @Override
    public TaskResult executePostTask(EtlConfig config, Task task, DataSet dataSet, Scenario scenario) throws Exception {
        if (!Utils.isNothing(task.getCode()))
            execute(config, task, task.getVariables());

        return new TaskResult(dataSet);
    }

    @Override
    public String getTitle(Task task) {
        return "Executing command";
    }

    /**
     * @return the value quoted for the shell that runs the command, so that it stays one argument and
     * none of its characters is read as part of the command
     */
    private static String quote(String value) {
        return File.separatorChar == '\\' ? "\"" + value.replace("\"", "\"\"") + "\""
                : "'" + value.replace("'", "'\\''") + "'";
    }

    private void execute(EtlConfig config, Task task, ListHashMap<String, Variable> vars) throws Exception {
        String cmd = EtlUtils.mergeSqlWithVars(config, task.getCode(), null, vars, null);

        TaskRecorder.instance().recordStartTask(task, cmd);

        Logger.log(0, EtlLogger.class, Utils.format("Task %1 executing %2", new String[]{task.getName(), cmd}));

        boolean windows = File.separatorChar == '\\';

        ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);

        builder.redirectErrorStream(true);

        Process process = builder.start();

        process.getOutputStream().close();

        long timeout = Utils.str2Long(EtlUtils.getVarValue(vars, TIMEOUT_VAR, null), 0);

        final StringBuilder output = new StringBuilder();

        Thread reader = new Thread(() -> {
            try {
                output.append(new String(Utils.readBytesFromInputStream(process.getInputStream(), true),
                        Charset.defaultCharset()));
            } catch (Exception ex) {
                Logger.log(3, EtlLogger.class, "Error reading the output of a command", ex);
            }
        });

        reader.start();

        if (timeout > 0 && !process.waitFor(timeout, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            reader.join(1000);

            throw new Exception(Utils.format("Command of task %1 did not finish in %2 seconds",
                    new String[]{task.getName(), String.valueOf(timeout)}));
        }

        int exitCode = process.waitFor();

        reader.join();

        String out = output.toString();

        if (task.getVariables() == null)
            task.setVariables(new ListHashMap<String, Variable>());

        EtlUtils.addVar(task.getVariables(), OUTPUT_VAR, out, true);
        EtlUtils.addVar(task.getVariables(), EXIT_CODE_VAR, String.valueOf(exitCode), true);

        Logger.log(0, EtlLogger.class, Utils.format("Task %1 exited with %2: %3",
                new String[]{task.getName(), String.valueOf(exitCode), out}));

        String error = EtlUtils.getVarValue(vars, ERROR_VAR, null);
        String success = EtlUtils.getVarValue(vars, SUCCESS_VAR, null);

        boolean ok = !Utils.isNothing(error) && out.contains(error) ? false :
                !Utils.isNothing(success) ? out.contains(success) : exitCode == 0;

        if (!ok)
            throw new Exception(Utils.format("Command of task %1 failed (exit code %2): %3",
                    new String[]{task.getName(), String.valueOf(exitCode), out}));
    }
}
