package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Lifecycle: getInstance, requestService, wait for notifyServiceReady(true), open, exchangeData as
 * needed, close, then releaseService. Implementations may throw SEException from methods declaring
 * no exception.
 */
public interface SEConnection {
    @SuppressWarnings("JavadocReference")

    /**
     * This method must be called after getInstance.
     * It requests the secure element service. The listener is notified when the service is ready or could not be started.
     * When the service is ready the secure element connection can be used.
     *
     * @param listener the management of service's notification is delegate to this listener.
     */
    public abstract void requestService(SEServiceListener listener);

    /**
     * Releases the secure element service.
     */
    public abstract void releaseService();

    /**
     * This method must be called after requestService, once the listener has been notified that the service is ready.
     * It opens the connection with the secure element.
     *     SE_TYPE_SIM (OpenMobileAPI API):
     *         Get readers from SeService then open a session with wanted reader.
     *
     * @throws SEException if the connection can not be opened.
     */
    public abstract void open() throws SEException;

    /**
     * Closes the connection with the secure element (channel is closed if needed).
     *     SE_TYPE_SIM (OpenMobileAPI API):
     *         First, close the opened channel if any, then close the session with the secure element.
     *
     * @throws SEException if the connection can not be closed.
     */
    public abstract void close() throws SEException;

    /**
     * Sends data to the ICC.
     *
     * @param pApduCommand data to send.
     * @return received response from card (R_APDU)
     * @throws SEException if the exchange fails.
     */
    public abstract byte[] exchangeData(byte[] pApduCommand) throws SEException;

    /**
     * Returns the configuration the connection was created with. Changing it after creation is not
     * guaranteed to affect the connection.
     */
    public abstract SEConfiguration getConfiguration();

    /**
     * Returns versions of the library used by the connection.
     *
     * @return Library version.
     * @throws com.calnelio.tsm.secureElementLayer.protocol.SEException if the versions can not be retrieved.
     */
    public abstract String getVersions() throws SEException;

    /**
     * Disables the SIM Contactless for NFC purpose.
     */
    public abstract void disableContactless();

    /**
     * Enables the SIM Contactless for NFC purpose.
     */
    public abstract void enableContactless();

    /**
     * Loads a dynamic script to be used by the connection for exchangeData commands (only for a simulated connection).
     *
     * @param pScript dynamic script of response APDUs to send during the simulated connection.
     * @return true if the script can be set to the connection, false otherwise
     */
    public abstract boolean setSimulationScript(String[] pScript);

    /**
     * Returns the last sent APDU command in hexastring.
     *
     * @return hexastring of the last sent APDU command.
     */
    public abstract String getLastCommand();

    /**
     * Returns the last received APDU response in hexastring.
     *
     * @return hexastring of the last received APDU response.
     */
    public abstract String getLastResponse();

    /**
     * Retrieves the uniqueID according to the ID type of the configuration.
     * The configuration is defined at the connection creation.
     *
     * @return uniqueID according to the ID type
     * @throws SEException if the ID type is not supported or the ID can not be retrieved.
     */
    public abstract String getUniqueID() throws SEException;

}
