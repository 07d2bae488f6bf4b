// One step of a stage script: data[0] kind, data[1] flag bits, then big-endian shorts.
// The constructor sets the step going; GameScreen.update decides when it is done.
public final class Task {

    /**
     * Must be set before any Task is built, because most kinds write to it in the constructor.
     */
    public static GameScreen engine;

    public int kind;
    public int[] params;
    public boolean[] flags = new boolean[8];
    public int state;                       // 0 waiting, 1 done, 2 done but kept running
    public boolean locked;
    public byte[][] steps;                  // its slot's steps
    public int stepIndex;
    public int slotIndex = -1;

    /**
     * Flag i is bit i of data[1], and the params are big-endian signed shorts, with an odd
     * trailing byte ignored. {2, 0x05, 0, 0x64, 0, 3} gives kind 2, flags 0 and 2 set, params
     * {100, 3}: message 0x21000003 with a countdown of 100 ms.
     */
    public Task(byte[] data, int stepIndex) {
        this.stepIndex = stepIndex;
        kind = data[0];
        for (int i = 0; i < 8; i++) {
            flags[i] = (data[1] >> i & 1) != 0;
        }
        params = new int[(data.length - 2) / 2];
        for (int i = 0; i < params.length; i++) {
            // The short cast keeps the sign, so the bytes ff ff give -1.
            params[i] = (short) (data[2 + i * 2] << 8 | data[3 + i * 2] & 0xff);
        }
        switch (kind) {
            // Kinds 0 and 5 do nothing when they start. Every kind not listed is done at once
            // through the default.
            case 0:
            case 5:
                break;
            case 1:
                // camera pan
                engine.targetX = params[0];
                engine.targetY = params[1];
                engine.maxSpeed = params[2];
                engine.cameraSettled = false;
                break;
            case 2:
                // message box
                Sprite.message = Sprite.getString(0x21000000 | params[1]);
                // Counted down in ms by Sprite.tick while waiting is set.
                Sprite.countdown = params[0];
                Sprite.waiting = true;
                break;
            case 3:
                // scripted walk, walls off
                engine.player.params[12] = params[0];
                engine.player.params[13] = params[1];
                engine.player.collisionMask &= ~1;
                break;
            case 6:
                engine.shakeX = params[1];
                engine.shakeY = params[2];
                break;
            case 7:
                engine.setBounds(params[0], params[1], params[2], params[3]);
                break;
            case 11:
            case 12:
                // Kinds 11 and 12 start the same transition, from time 0.
                GameScreen.transitionKind = params[0];
                GameScreen.transitionTime = 0;
                break;
            case 17:
                engine.inputAllowed = params[0] != 0;
                engine.mapLocked = params[1] != 0;
                break;
            case 22:
                engine.setMode(params[0]);
                break;
            case 23:
                // lock banner
                GameScreen.lockWidget.setAnimation(params[0], 0, false, true);
                GameScreen.lockWidget.setVisible(true);
                break;
            default:
                state = 1;
                break;
        }
    }
}
