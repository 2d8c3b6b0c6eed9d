/*
 * Carries one STAR_ERROR code from the port layer to callers. The constructor keeps any of the
 * eleven listed negative codes and turns every other value, including STAR_ERROR_SUCCESS and
 * positive numbers, into STAR_ERROR_RUNTIME. getFailure returns the stored code, and toString maps
 * it back to its constant's name.
 */
package com.starmicronics.stario;

public class StarIOPortException extends java.lang.Exception
{
    /**
     * The constructor never stores this value; an argument of 0 becomes STAR_ERROR_RUNTIME.
     */
    public static final int STAR_ERROR_SUCCESS = 0;
    public static final int STAR_ERROR_NOT_OPEN = -1;
    public static final int STAR_ERROR_IO_FAIL = -2;
    public static final int STAR_ERROR_NOT_AVAILABLE = -3;
    public static final int STAR_ERROR_RUNTIME = -4;
    public static final int STAR_ERROR_BAD_PARAMETER = -5;
    public static final int STAR_ERROR_NOT_LOCKED = -6;
    public static final int STAR_ERROR_CAN_NOT_LOCK = -7;
    public static final int STAR_ERROR_CAN_NOT_CLAIM = -8;
    public static final int STAR_ERROR_NOT_CLAIMED = -9;
    public static final int STAR_ERROR_NOT_CONFIGURED = -10;
    public static final int STAR_ERROR_DIFF_SETTINGS = -11;

    /**
     * Example: a native result of -42 or 0 is stored as STAR_ERROR_RUNTIME (-4), while -11 is kept
     * as STAR_ERROR_DIFF_SETTINGS.
     */
    public StarIOPortException(int failure)
    {
        switch (failure)
        {
            case StarIOPortException.STAR_ERROR_NOT_OPEN:
            case StarIOPortException.STAR_ERROR_IO_FAIL:
            case StarIOPortException.STAR_ERROR_NOT_AVAILABLE:
            case StarIOPortException.STAR_ERROR_RUNTIME:
            case StarIOPortException.STAR_ERROR_BAD_PARAMETER:
            case StarIOPortException.STAR_ERROR_NOT_LOCKED:
            case StarIOPortException.STAR_ERROR_CAN_NOT_LOCK:
            case StarIOPortException.STAR_ERROR_CAN_NOT_CLAIM:
            case StarIOPortException.STAR_ERROR_NOT_CLAIMED:
            case StarIOPortException.STAR_ERROR_NOT_CONFIGURED:
            case StarIOPortException.STAR_ERROR_DIFF_SETTINGS:
                break;
            default:
                failure = StarIOPortException.STAR_ERROR_RUNTIME;
                break;
        }
        m_failure = failure;
    }

    public int getFailure()
    {
        return m_failure;
    }

    public String toString()
    {
        switch (m_failure)
        {
        case STAR_ERROR_NOT_OPEN:
            return "StarIOPortException: failure = STAR_ERROR_NOT_OPEN";
        case STAR_ERROR_IO_FAIL:
            return "StarIOPortException: failure = STAR_ERROR_IO_FAIL";
        case STAR_ERROR_NOT_AVAILABLE:
            return "StarIOPortException: failure = STAR_ERROR_NOT_AVAILABLE";
        case STAR_ERROR_RUNTIME:
            return "StarIOPortException: failure = STAR_ERROR_RUNTIME";
        case STAR_ERROR_BAD_PARAMETER:
            return "StarIOPortException: failure = STAR_ERROR_BAD_PARAMETER";
        case STAR_ERROR_NOT_LOCKED:
            return "StarIOPortException: failure = STAR_ERROR_NOT_LOCKED";
        case STAR_ERROR_CAN_NOT_LOCK:
            return "StarIOPortException: failure = STAR_ERROR_CAN_NOT_LOCK";
        case STAR_ERROR_CAN_NOT_CLAIM:
            return "StarIOPortException: failure = STAR_ERROR_CAN_NOT_CLAIM";
        case STAR_ERROR_NOT_CLAIMED:
            return "StarIOPortException: failure = STAR_ERROR_NOT_CLAIMED";
        case STAR_ERROR_NOT_CONFIGURED:
            return "StarIOPortException: failure = STAR_ERROR_NOT_CONFIGURED";
        case STAR_ERROR_DIFF_SETTINGS:
            return "StarIOPortException: failure = STAR_ERROR_DIFF_SETTINGS";
        default:
        break;
        }
        // Reached only when m_failure holds a value outside the constants, which the constructor
        // does not produce.
        return "StarIOPortException: failure = unknown failure";
    }

    /**
     * Package-visible, so classes in this package can also read or set it directly, bypassing the
     * constructor's check.
     */
    int m_failure;
}
