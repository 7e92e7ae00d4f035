package keyless;

public interface CommandListener {

    void onLock(Frame frame);
    void onUnlock(Frame frame);
    void onPairing(Frame frame);

    void onStatus(Frame frame);
    void onSync(Frame frame);

    void onSetting(byte param1);
    void onConfig(byte param1);
    void onReset(byte param1);

    void onUnknownCommand(byte param1);

}
