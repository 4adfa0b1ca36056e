/*
 * Stand-in for the Positivo SDK's Device: the information a pinpad reports about itself.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api;

public class Device {
    public enum DeviceStatus { CONNECTED, DISCONNECTED }

    public static class DeviceInterfaces {
        private final boolean ctls;

        public DeviceInterfaces(boolean ctls) {
            this.ctls = ctls;
        }

        public boolean hasCtlsInterface() {
            return ctls;
        }
    }

    private final String hardwareModel;
    private final String serialNo;
    private final boolean ctls;

    public Device(String hardwareModel, String serialNo, boolean ctls) {
        this.hardwareModel = hardwareModel;
        this.serialNo = serialNo;
        this.ctls = ctls;
    }

    public String getHardwareModel() { return hardwareModel; }
    public String getSerialNo() { return serialNo; }
    public String getManufacturer() { return "POSITIVO"; }
    public DeviceInterfaces getDeviceInterfaces() { return new DeviceInterfaces(ctls); }
    /**
     * The versions here are fixed text, with the firmware one made from the model name, where a
     * real pinpad reports the versions it actually holds.
     */
    public String getFirmwareVersion() { return hardwareModel + "-FW 1.4.2"; }
    public String getSpecificationVersion() { return "2.12"; }
    public String getApplicationVersion() { return "1.0.7"; }
    public String getCtlsVersion() { return ctls ? "CTLS 2.0.1" : null; }
    public String getMasterCtlsVersion() { return ctls ? "MC 3.1.3" : null; }
    public String getVisaCtlsVersion() { return ctls ? "VISA 2.3.0" : null; }
    public String getAmexCtlsVersion() { return ctls ? "AMEX 4.0.2" : null; }
    public String getDiscoverCtlsVersion() { return ctls ? "DPAS 1.0.1" : null; }
}
