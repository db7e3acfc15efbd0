package com.rensatec.arch.netty.context;

import com.rensatec.arch.netty.context.builder.InterceptionBuilder;

import io.netty.util.internal.StringUtil;

import java.lang.instrument.Instrumentation;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Bootstrap {

    private static final Logger log = LogManager.getLogger(Bootstrap.class);

    private static final Pattern VERBOSE_PATTERN = Pattern.compile("verbose=(?<value>((true)|(false)))");

    private Bootstrap() {
        throw new AssertionError();
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        log.debug("Bootstraping netty context agent run");
        // We bootstrap de agent for all outbound and inbound events to contextualize the netty context using the current thread using the name of 'execution.id' variable
        final InterceptionBuilder builder = new InterceptionBuilder()
                .outboundHandler()
                .inboundHandler();
        // We enable the verbose mode enabling an enhanced debug level: not only the classes are traced but their instrumentation: events, methods, etc.
        if (!StringUtil.isNullOrEmpty(agentArgs)) {
            // find() matches anywhere in the arguments, so "a=1,verbose=true" works; only
            // lowercase true or false is recognised.
            final Matcher verbose = VERBOSE_PATTERN.matcher(agentArgs);
            if (verbose.find()) {
                if(Boolean.parseBoolean(verbose.group("value"))) {
                    builder.verboseMode();
                }
            }
        }

        // Installation has to run here, before Netty classes load, because only classes loaded
        // afterwards get transformed.
        builder.build(inst);
    }
}
