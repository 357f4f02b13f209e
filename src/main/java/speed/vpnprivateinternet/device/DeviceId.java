package speed.vpnprivateinternet.device;

import java.util.UUID;

import speed.vpnprivateinternet.FileStore;

public class DeviceId {

    // One random UUID a device, made once and kept in the file "uuid".
    public static String getUuid() {
        String uuid = FileStore.getInstance().readFile("uuid");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            FileStore.getInstance().writeFile("uuid", uuid);
        }
        return uuid;
    }
}
