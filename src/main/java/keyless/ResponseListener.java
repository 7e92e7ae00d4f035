package keyless;

public interface ResponseListener {

    void onAck(byte param1);
    void onNack(byte param1);
    void onFailure(byte param1);

    void onResponse(Frame frame);
    void onRelay(byte param1);

}
