package keyless;

import java.util.Arrays;

public class Frame {

    private ResponseListener responseListener;
    private CommandListener commandListener;
    private byte command;
    private byte subCommand;
    private long counter;
    private byte[] payload;

    public Frame(byte[] packet, long counter, byte[] uniqueId, CommandListener commandListener) {
        this.command = packet[0];
        this.subCommand = packet[1];
        this.counter = ByteUtils.littleEndianToLong(Arrays.copyOfRange(packet, 2, 6));
        this.payload = Arrays.copyOfRange(packet, 6, 14);

        this.setCommandListener(commandListener);

        if (isValid(packet, counter, uniqueId)) {
            this.dispatch();

        } else {
            this.commandListener.onUnknownCommand(((byte) -1));
        }

    }

    private static boolean differs (byte[] b1, byte[] b2) {
        return !Arrays.equals(b1, b2);
    }

    private static boolean isValid(byte[] packet, long counter, byte[] uniqueId) {
        return hasValidChecksum(packet)
                && isCounterInWindow(packet, counter)
                && hasMatchingKey(packet, uniqueId);
    }

    private void dispatchCommand() {
        switch (this.command) {
            case (byte) 0xf0:
                switch (this.subCommand) {
                    case (byte) 0xf0:
                        this.commandListener.onReset(this.subCommand);
                        break;
                    case (byte) 0xf1:
                        this.commandListener.onConfig(this.subCommand);
                        break;
                    case (byte) 0xff:
                        this.commandListener.onSetting(this.subCommand);
                        break;
                }
                break;
            case (byte) 0xf1:
                if (this.responseListener != null) {
                    this.responseListener.onAck(this.command);
                }
                break;
            case (byte) 0xf2:
                if (this.responseListener != null) {
                    this.responseListener.onRelay(this.command);
                }
                break;
            case (byte) 0xf3:
                if (this.responseListener != null) {
                    this.responseListener.onNack(this.command);
                }
                break;
            default:
                if (this.commandListener != null) {
                    this.commandListener.onUnknownCommand(this.subCommand);
                }
                break;
        }
    }

    private void dispatchSubCommand() {
        switch (this.command) {
            case (byte) 0x0b1:
                switch (this.subCommand) {
                    case (byte) 0x02:
                        this.commandListener.onSync(this);
                        break;
                    case (byte) 0x01:
                        this.commandListener.onUnlock(this);
                        break;
                    case (byte) 0x00:
                        this.commandListener.onLock(this);
                        break;
                }
                break;
            case (byte) 0x0b0:
                this.commandListener.onPairing(this);
                break;
            case (byte) 0x01:
                if (this.responseListener != null) {
                    this.responseListener.onResponse(this);
                }
                break;
            case (byte) 0x0c0:
                this.commandListener.onStatus(this);
                break;
            default:
                this.dispatchCommand();
                break;
        }
    }

    private void dispatch() {
        this.dispatchSubCommand();
    }

    private static boolean isCounterInWindow(byte[] packet, long counter) {
        long counterRead = ByteUtils.littleEndianToLong(Arrays.copyOfRange(packet,2,6));
        // Only counters after the stored one are taken, so an earlier frame sent again is refused.
        long lower = counter;
        long upper = counter + 50;

        if (upper >= 4294967295L) {
            upper = 4294967295L;
        }

        if (lower <= 0L) {
            lower = 0L;
        }

        return counterRead < upper && counterRead > lower;
    }

    private static boolean hasValidChecksum(byte[] packet) {
        byte[] checksumBytes = Arrays.copyOfRange(packet,14,packet.length);
        byte[] hashedDataBytes = Arrays.copyOfRange(packet, 0, 14);
        byte[] hashedBytes = ByteUtils.shortToLittleEndian(ChecksumUtils.checksum(hashedDataBytes));
        return Arrays.equals(checksumBytes, hashedBytes);
    }

    private static boolean hasMatchingKey(byte[] packet, byte[] uniqueId) {
        final byte[] uniqueIdBytes = Arrays.copyOfRange(packet,6,14);
        return Arrays.equals(uniqueIdBytes,uniqueId);
    }

    public long getCounter() {
        return this.counter;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public void setCommandListener(CommandListener commandListener) {
        if (this.commandListener == null) {
            this.commandListener = commandListener;
        }
    }

    public void setResponseListener(ResponseListener responseListener) {
        if (this.responseListener == null) {
            this.responseListener = responseListener;
        }
    }

    public Frame(byte[] packet, byte[] uniqueId, ResponseListener responseListener) {
        this.command = packet[0];
        this.payload = Arrays.copyOfRange(packet, 1, packet.length);

        this.setResponseListener(responseListener);

        if (differs(this.payload, uniqueId)) {
            this.dispatch();
        } else {
            this.responseListener.onFailure(((byte) -1));
        }

    }
}
