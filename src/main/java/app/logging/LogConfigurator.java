package app.logging;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

import org.slf4j.LoggerFactory;

public class LogConfigurator {

    private final Context context;

    public LogConfigurator(final Context context) {
        this.context = context;
    }


    public File getLogDir() {
        return new File(context.getExternalFilesDir(null), "log");
    }

    public void configureFileLogging(String prefix) {

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger("ROOT");
        rootLogger.setLevel(Level.DEBUG);
        Appender<ILoggingEvent> previous = rootLogger.getAppender("FILE");
        if (previous != null) {
            previous.stop();
        }

        File filesDir = context.getExternalFilesDir(null);

        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setContext(loggerContext);
        fileAppender.setName("FILE");
        fileAppender.setAppend(true);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setMaxHistory(6);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.setFileNamePattern(filesDir.getAbsolutePath() + File.separator + "log" + File.separator + prefix + "_%d{yyyy-MM-dd}.log");
        rollingPolicy.start();


        fileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern("%date %.-1level/%-8.-8logger [%-6.-6thread] %class{0}::%method %msg%n");
        encoder.start();


        fileAppender.setEncoder(encoder);
        fileAppender.start();

        loggerContext.getLogger("ROOT").detachAppender("FILE");
        loggerContext.getLogger("ROOT").addAppender(fileAppender);

    }

}
