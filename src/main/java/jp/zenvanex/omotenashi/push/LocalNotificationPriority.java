package jp.zenvanex.omotenashi.push;

import android.support.annotation.IntDef;

/**
 * Value object for a local notification's priority: 1 means high, 2 means normal. The two
 * constants are shared instances, while PRIORITY_FROM_VALUE builds a new instance on each call.
 */
public class LocalNotificationPriority {
    public static final int PRIORITY_VALUE_HIGH = 1;
    public static final int PRIORITY_VALUE_NORMAL = 2;

    public static final LocalNotificationPriority PRIORITY_HIGH = new LocalNotificationPriority(PRIORITY_VALUE_HIGH);
    public static final LocalNotificationPriority PRIORITY_NORMAL = new LocalNotificationPriority(PRIORITY_VALUE_NORMAL);

    public static final LocalNotificationPriority PRIORITY_FROM_VALUE(@Priority int priority) {
        return new LocalNotificationPriority(priority);
    }

    /**
     * 優先度の値の有効範囲指定
     */
    @IntDef({PRIORITY_VALUE_HIGH,PRIORITY_VALUE_NORMAL})
    public @interface Priority {
    }

    private final int mPriority;
    private LocalNotificationPriority(@Priority int priority){
        mPriority = priority;
    }
    /**
     * Compares the numeric values, so PRIORITY_FROM_VALUE(1) equals PRIORITY_HIGH even though they
     * are different objects and == is false.
     */
    public boolean equals(LocalNotificationPriority other){
        return this.getPriorityValue() == other.getPriorityValue();
    }

    public int getPriorityValue() {
        return mPriority;
    }
}
