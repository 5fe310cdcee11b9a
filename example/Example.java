// An application's part, as a service that uses the library plays it: configures Logback from
// example/logback.xml against the stand-ins of stubs/, logs a few lines and stops.
// Usage: java Example.java ELASTICSEARCH_URL SENTRY_DSN   (example/run starts it)

import ch.qos.logback.classic.LoggerContext;

import com.meltatia.logging.AlertLoggingFilter;
import com.meltatia.logging.Logback;
import com.meltatia.logging.TraceIdUtils;
import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.config.DefaultSettableConfig;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.service.UriBasedServiceInfo;

public class Example {
    public static void main(String[] args) throws Exception {
        DefaultPropertyFactory properties = DefaultPropertyFactory.from( new DefaultSettableConfig() );
        AlertLoggingFilter filter = new AlertLoggingFilter(
                properties.getList( "alerts.ignore.messages", String.class ).orElse( List.of() ),
                properties.getList( "alerts.ignore.loggers", String.class ).orElse( List.of() ) );
        Map<String, String> options = Map.of( "space", "example", "host", "localhost", "slot", "0", "service", "example", "release", "1.0",
                "message", "%message", "level", "%level", "logger", "%logger" );

        LoggerContext context = ( LoggerContext ) LoggerFactory.getILoggerFactory();
        try ( InputStream xml = new FileInputStream( "example/logback.xml" ) ) {
            Logback.configureFrom( context, filter, xml, options, null, RateLimiterRegistry.ofDefaults(), new SimpleMeterRegistry(), () -> false, () -> false,
                    new UriBasedServiceInfo( "sentry", args[ 1 ] ) {}, new UriBasedServiceInfo( "elastic-search", args[ 0 ] ) {} );
        }

        Logger logger = LoggerFactory.getLogger( Example.class );
        TraceIdUtils.addTraceId();
        logger.info( "order {} received", 42 );
        logger.warn( "order {} is late", 42 );
        logger.error( "order {} failed", 42, new IllegalStateException( "payment refused" ) );
        TraceIdUtils.clearTraceId();

        Thread.sleep( 2000 ); // the workers send in the background
        context.stop();
    }
}
