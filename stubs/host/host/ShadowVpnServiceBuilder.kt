/*
 * Stand-in for the TUN device, which Robolectric does not have: VpnService.Builder.establish()
 * returns a descriptor of a temporary file in place of the VPN interface.
 */
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    /**
     * Never null, unlike Android's establish, which returns null when the app is not prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
