/*
 * Describes one timer step or pause by id, name, duration, repeat count, mode and pause flag; the
 * constructor is the only code here that sets them, after checking them. Clone goes through that
 * constructor again, so a copy is validated like a new timer. Equals compares all six fields,
 * while hashCode folds in all but paused.
 */
package app.timer.data;

import app.error.AppException;

import model.Identifiable;

public final class TimerData implements Cloneable, Identifiable {

    public int id = -1;

    public String name = null;

    public Long time = (long) (-1);

    public int repeatCount = 1;

    public int mode = 0;
    public boolean paused = false;


    @Override
    public final int getId() {
        return id;
    }


    public final String getName() {
        String currentName = this.name;
        if (currentName == null) {
            throw new NullPointerException("EllefenAsanaData::getName()");
        } else {
            return currentName;
        }
    }

    public final Long getTime() {
        Long currentTime = this.time;
        if (currentTime == null) {
            throw new NullPointerException("EllefenAsanaData::getTime()");
        } else {
            return currentTime;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            return new TimerData(id, getName(), getTime(), repeatCount, mode, paused);
        } catch (Throwable e) {
            throw new CloneNotSupportedException("Error clone timer " + toString() + ": " + "\n" + e);
        }
    }

    public String toString() {
        return "EllefenTimerData::" + (this.paused ? "pause" : "timer")
                + " ( " + this.getName()
                + ", ID: " + id
                + ", T: " + this.getTime()
                + ", R: " + this.repeatCount
                + ", M: " + this.mode
                + ")";
    }

    public int hashCode() {
        // Fields are XORed as longs and the result is cut to its low 32 bits; leaving paused out
        // still gives equal objects equal hashes.
        return (int)((long) id
                ^ (long) this.getName().hashCode()
                ^ this.getTime().longValue()
                ^ (long)this.mode
                ^ (long)this.repeatCount
        );
    }

    public boolean equals(Object other) {
        if (!(other instanceof TimerData)) {
            return false;
        } else {
            TimerData timer = (TimerData) other;
            return id == timer.id && getName().equals(timer.getName()) && getTime().equals(timer.getTime())
                    && repeatCount == timer.repeatCount && mode == timer.mode && paused == timer.paused;
        }
    }

    public TimerData(int id, String name, Long time,  int repeatCount, int mode, boolean paused) throws AppException {
        super();
        // A repeat count of zero or below is raised to 1, so repeatCount 0 with mode 2 is accepted
        // as 1.
        if (repeatCount <= 0) {
            repeatCount = 1;
        }
        // A negative mode makes the repeat count invalid
        if (mode < 0) {
            repeatCount = 0;
        }

        // A negative mode set repeatCount to 0 above, so it always fails here and throws; a null
        // time throws NullPointerException when unboxed for the comparison.
        if (id >= 0 && name != null && time > 0 && repeatCount >= 1) {
            this.id = id;
            this.name = name;
            this.time = time;
            this.repeatCount = repeatCount;
            this.mode = mode;
            this.paused = paused;
        } else {
            throw new AppException("Wrong paramenter of timer: " + id + ", " + name + ", " + time + ", " + repeatCount + ", " +  paused);
        }
    }
}
