package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Parameters for creating a connection. Connections and the factory read it once at creation, so
 * later changes do not reach an existing connection.
 */
public class SEConfiguration {
    /**
     * Connection types. The factory handles only SIM, DF_USD_210 and -1 (no type given); the other
     * values are rejected there.
     */
    public static final int SE_TYPE_SIM = 1;
    public static final int SE_TYPE_ESE = 2;
    public static final int SE_TYPE_SIM_BRIDGE = 3;
    public static final int SE_TYPE_DF_USD_210 = 4;

    /**
     * SimConnection supports only TEST and ICCID. CPLC and CIN make its getUniqueID throw.
     */
    public static final int SE_ID_TYPE_TEST = 0;
    public static final int SE_ID_TYPE_CPLC = 1;
    public static final int SE_ID_TYPE_CIN = 2;
    public static final int SE_ID_TYPE_ICCID = 3;

    /**
     * Any mode other than DEACTIVATED makes the factory create a FakeConnection.
     */
    public static final int SIMULATION_MODE_DEACTIVATED = 0;
    public static final int SIMULATION_MODE_ALWAYS_SUCCESS = 1;
    public static final int SIMULATION_MODE_RESP_IN_CMD = 2;
    public static final int SIMULATION_MODE_RESP_SCRIPT = 3;

    private String address;
    private int baudrate;
    private Object externalConnectionObject;
    private int idType;
    private boolean logUsed;
    private int type;
    private int simulationMode;
    private String cardManagerAID;
    private Object applicationReference;

    /**
     * SEConfiguration constructor.
     */
    public SEConfiguration() {
        // Defaults: no type (-1), ID type -1 (read as ICCID by SimConnection), logging on, empty
        // address (first reader) and empty card manager AID.
        this.type = -1;
        this.simulationMode = SIMULATION_MODE_DEACTIVATED;
        this.logUsed = true;
        this.idType = -1;
        this.address = "";
        this.baudrate = 0;
        this.externalConnectionObject = null;
        this.cardManagerAID = "";
        this.applicationReference = null;
    }

    /**
     * SEConfiguration constructor.
     * Duplicates the given SEConfiguration.
     *
     * @param seConfig the SEConfiguration to duplicate
     */
    public SEConfiguration(SEConfiguration seConfig) {
        // Shallow copy. The external connection object and application reference are shared with
        // the source, not duplicated.
        this.type = seConfig.getType();
        this.simulationMode = seConfig.getSimulationMode();
        this.logUsed = seConfig.logUsed;
        this.idType = seConfig.getIDType();
        this.address = seConfig.getAddress();
        this.baudrate = seConfig.getBaudrate();
        this.externalConnectionObject = seConfig.getExternalConnectionObject();
        this.cardManagerAID = seConfig.getCardManagerAID();
        this.applicationReference = seConfig.getApplicationReference();
    }

    /**
     * Gets the secure element address.
     * For a SE_TYPE_SIM connection, it is the name of the reader to use (an empty address selects the first reader).
     *
     * @return the secure element address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Gets the application reference used to instantiate the SEService.
     * On SE_TYPE_SIM, this value must be set to the Android application context before requesting the service.
     *
     * @return the application reference
     */
    public Object getApplicationReference() {
        return applicationReference;
    }

    /**
     * Gets the baudrate used by the secure element connection.
     *
     * @return the value of baudrate.
     */
    public int getBaudrate() {
        return baudrate;
    }

    /**
     * Gets the SIM card Manager's AID of the secure element.
     *
     * @return the value of cardManagerAID.
     */
    public String getCardManagerAID() {
        return cardManagerAID;
    }

    /**
     * Gets the value of External Connection Object corresponding to the secure element connection type.
     * When an application implements its own connection to the secure element, this is where the external object that enables to exchange with the secure element can be stored.
     *
     * @return the value of external connection object.
     */
    public Object getExternalConnectionObject() {
        return externalConnectionObject;
    }

    /**
     * Gets the type of ID returned by getUniqueID.
     *
     * @return SE_ID_TYPE_TEST to get a test value, or SE_ID_TYPE_ICCID (or -1, the default) to get the original SIM ID.
     */
    public int getIDType() {
        return idType;
    }

    /**
     * Gets the value of simulation mode used to set if the connection must be simulated.
     *
     * @return the simulation mode
     */
    public int getSimulationMode() {
        return simulationMode;
    }

    /**
     * Gets the type of secure element.
     *
     * @return the value of type.
     */
    public int getType() {
        return type;
    }

    /**
     * Gets the log status.
     *
     * @return true if log is used and false otherwise.
     */
    public boolean isLogUsed() {
        return logUsed;
    }

    /**
     * Checks if the secure element must be simulated (any simulation mode other than SIMULATION_MODE_DEACTIVATED).
     *
     * @return the value of isSimulated.
     */
    public boolean isSimulated() {
        // Also true for unknown mode values, since only DEACTIVATED is tested.
        return (simulationMode == SIMULATION_MODE_DEACTIVATED) ? false : true;
    }

    /**
     * Sets the secure element address.
     * For a SE_TYPE_SIM connection, it is the name of the reader to use (an empty address selects the first reader).
     *
     * @param address the value of address.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Sets the application reference used to instantiate the SEService.
     * On SE_TYPE_SIM, this value must be set to the Android application context before requesting the service.
     *
     * @param applicationReference the value of application reference.
     */
    public void setApplicationReference(Object applicationReference) {
        this.applicationReference = applicationReference;
    }

    /**
     * Sets the baudrate used by the secure element connection.
     *
     * @param baudrate the value of baudrate.
     */
    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    /**
     * Sets the value of SIM card Manager's AID of the secure element.
     * On SE_TYPE_SIM, a channel is opened with this AID when no application has been selected.
     *
     * @param cardManagerAID the value of cardManagerAID.
     */
    public void setCardManagerAID(String cardManagerAID) {
        // A hex string with two characters per byte, since SEConnectionFactory.select derives Lc
        // from its length divided by 2.
        this.cardManagerAID = cardManagerAID;
    }

    /**
     * Sets the value of External Connection Object corresponding to the secure element connection type.
     * When an application implements its own connection to the secure element, this is where the external object that enables to exchange with the secure element can be stored.
     *
     * @param externalConnectionObject the external connection object to store.
     */
    public void setExternalConnectionObject(Object externalConnectionObject) {
        this.externalConnectionObject = externalConnectionObject;
    }

    /**
     * Sets the type of ID returned by getUniqueID.
     *
     * @param idType set to SE_ID_TYPE_TEST to get a test value, or to SE_ID_TYPE_ICCID to get the original SIM ID.
     */
    public void setIDType(int idType) {
        // The default -1 behaves like SE_ID_TYPE_ICCID in SimConnection.
        this.idType = idType;
    }

    /**
     * Sets the simulation mode of the secure element connection.
     *
     * @param simulationMode the value of simulation mode.
     */
    public void setSimulationMode(int simulationMode) {
        this.simulationMode = simulationMode;
    }

    /**
     * Sets the value of type.
     *
     * @param type the value of type.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets the value of the log.
     *
     * @param value if the log is used or not.
     */
    public void showLog(boolean value) {
        // Logging is on by default. Connections copy the setting at creation.
        logUsed = value;
    }

}
