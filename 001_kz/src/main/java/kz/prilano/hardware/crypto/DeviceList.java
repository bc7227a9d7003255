/*
 * Merges the readers reported by the PC/SC GOST scan and the PKCS#11 RSA scan into one
 * DeviceParameter per reader name. A reader found by both scans ends up with both flags and both
 * device names. The merged entries are then filtered by a substring of the reader name.
 */
package kz.prilano.hardware.crypto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.crypto.pcsc.PcscGammaObject;
import kz.prilano.hardware.crypto.pkcs11.PKCS11Helper;

/**
 * Список устройств по считывателям
 */
public class DeviceList {

    /**
     * Считыватели с устройствами ГОСТ (PC/SC) и RSA (PKCS#11)
     *
     * filter - часть имени считывателя (пустая строка - все считыватели)
     */
    public static List<DeviceParameter> listOfDevices(String filter) {
        // The TreeMap keys entries by reader name, so the same name from both scans shares one
        // entry and the result comes out sorted by name.
        Map<String, DeviceParameter> readers = new TreeMap<String, DeviceParameter>();

        for (Map.Entry<String, String> entry : PcscGammaObject.devices().entrySet()) {
            DeviceParameter deviceParameter = getParameter(readers, entry.getKey());
            deviceParameter.setGost(true);
            deviceParameter.setGostDeviceName(entry.getValue());
        }
        for (Map.Entry<String, String> entry : PKCS11Helper.devices().entrySet()) {
            DeviceParameter deviceParameter = getParameter(readers, entry.getKey());
            deviceParameter.setRsa(true);
            deviceParameter.setRsaDeviceName(entry.getValue());
        }

        List<DeviceParameter> result = new ArrayList<DeviceParameter>();
        for (DeviceParameter deviceParameter : readers.values()) {
            // A null filter keeps every reader. An empty string does too, because contains("") is
            // always true.
            if (filter == null || deviceParameter.getReaderName().contains(filter)) {
                result.add(deviceParameter);
            }
        }
        return result;
    }

    private static DeviceParameter getParameter(Map<String, DeviceParameter> readers, String readerName) {
        // A parameter is created only on first sight, so the second scan updates the same object
        // instead of replacing it.
        DeviceParameter deviceParameter = readers.get(readerName);
        if (deviceParameter == null) {
            deviceParameter = new DeviceParameter();
            deviceParameter.setReaderName(readerName);
            readers.put(readerName, deviceParameter);
        }
        return deviceParameter;
    }
}
