/*
 * Stand-in of the hosting business platform: a log.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);
}
