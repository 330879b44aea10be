package unnamed;

interface IDeviceListListener {
    void onDeviceListChanged(String reason, String filter);
}
