package devices.base;

import coroutines.CoroutineAware;
import coroutines.CoroutineBase;
import services.ServiceContext;

public abstract class DeviceBase extends CoroutineBase implements CoroutineAware {
    /**
     * Private, so subclasses cannot call it and must go through the ServiceContext constructor.
     */
    private DeviceBase() {}

    // The context argument is not used.
    public DeviceBase(ServiceContext context) {
        this();
    }
}
