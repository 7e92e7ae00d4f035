package devices.base;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class DeviceBase extends MainCoroutineDispatcher implements Delay {
    /**
     * Private, so subclasses cannot call it and must go through the DefaultConstructorMarker constructor.
     */
    private DeviceBase() {}

    // The context argument is not used.
    public DeviceBase(DefaultConstructorMarker context) {
        this();
    }
}
