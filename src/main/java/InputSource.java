/**
 * InputSource is interface that abstracts a device that feeds key input.
 *
 */
public interface InputSource {

    /**
     * Returns an int representing the state of keys of the device.
     *
     * @return int representing state of the appropriate keys.
     */
    public int getInput();

}
