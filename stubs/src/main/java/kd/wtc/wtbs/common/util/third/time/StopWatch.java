// Stand-in of a neighbouring module: a stop watch, handed on to commons-lang3.
package kd.wtc.wtbs.common.util.third.time;

public class StopWatch extends org.apache.commons.lang3.time.StopWatch {

    public static StopWatch createStarted() {
        StopWatch watch = new StopWatch();
        watch.start();
        return watch;
    }
}
