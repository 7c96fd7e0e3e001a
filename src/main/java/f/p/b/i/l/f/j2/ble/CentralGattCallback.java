/*
 * Handles GATT client events for one remote device and passes their effects to the owning
 * BLEDetector. A connection starts service discovery. Discovery then queues, under owner.lock,
 * each notify-capable characteristic that the owner lists for its service and that has a
 * configuration descriptor. Completed characteristic and descriptor writes clear
 * owner.writeInProgress and hand the gatt back to owner.processWriteQueue, so the owner can issue
 * its next queued operation. A disconnect closes the gatt, drops the device from
 * owner.connectedGatts under the same lock and reports it unpaired.
 */
package f.p.b.i.l.f.j2.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

public class CentralGattCallback extends BluetoothGattCallback
{
    private static final String TAG = "PSCBLEDetectorView";

    /**
     * Owner whose lock, connectedGatts, characteristicsByService, pendingNotifyCharacteristics and
     * writeInProgress this callback reads and changes.
     */
    public final BLEDetector owner;
    /**
     * Device fixed at construction; it, not gatt.getDevice(), is the key removed from
     * connectedGatts and the one reported to the owner.
     */
    public final BluetoothDevice device;

    public CentralGattCallback( BLEDetector owner, BluetoothDevice device )
    {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic )
    {
        BLEDetector.handleCharacteristicData( owner, characteristic, true );
    }

    @Override
    public void onCharacteristicWrite( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status )
    {
        super.onCharacteristicWrite( gatt, characteristic, status );
        LogManager.v( TAG, "Central onCharacteristicWrite " + gatt.getDevice() + " " + characteristic.toString() + " " + status );
        // The flag is cleared before the queue is driven, so processWriteQueue runs with this
        // completion already accounted for.
        owner.writeInProgress = false;
        owner.processWriteQueue( gatt );
    }

    @Override
    public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState )
    {
        switch ( newState )
        {
            case BluetoothProfile.STATE_CONNECTED:
                LogManager.i( TAG, "Central gattCallback STATE_CONNECTED " + device );
                // Nothing is queued here; the result arrives later in onServicesDiscovered.
                gatt.discoverServices();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                LogManager.i( TAG, "Central gattCallback STATE_DISCONNECTED " + device + " " + status + " " + newState );
                gatt.disconnect();
                gatt.close();
                // Removal takes the same lock as onServicesDiscovered, so the map is not changed
                // midway through a discovery pass.
                synchronized ( owner.lock )
                {
                    owner.connectedGatts.remove( device );
                }
                BLEDetector.onDeviceUnpaired( owner, device );
                break;
            default:
                // Connecting and disconnecting states are only logged; status is not checked in
                // any branch.
                LogManager.w( TAG, "Central gattCallback STATE_OTHER" );
        }
    }

    @Override
    public void onDescriptorWrite( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status )
    {
        super.onDescriptorWrite( gatt, descriptor, status );
        LogManager.v( TAG, "Central onDescriptorWrite " + descriptor.toString() + " " + status );
        // Runs on every descriptor write completion, whatever the status, before the queue is
        // driven again.
        BLEDetector.onDevicePaired( owner, device );
        owner.writeInProgress = false;
        owner.processWriteQueue( gatt );
    }

    @Override
    public void onServicesDiscovered( BluetoothGatt gatt, int status )
    {
        synchronized ( owner.lock )
        {
            List< BluetoothGattService > services = gatt.getServices();
            for ( BluetoothGattService service : services )
            {
                LogManager.i( TAG, "Central onServicesDiscovered " + service.getUuid().toString() );
                List< BluetoothGattCharacteristic > characteristics = service.getCharacteristics();
                for ( BluetoothGattCharacteristic characteristic : characteristics )
                {
                    int charaProp = characteristic.getProperties();

                    // Client Characteristic Configuration descriptor
                    BluetoothGattDescriptor notificationDescriptor = characteristic.getDescriptor( UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" ) );
                    String uuid = characteristic.getUuid().toString();
                    // The service UUID is turned into a ParcelUuid through its string form to
                    // match the map's key type; val is null for a service the owner does not list.
                    ArrayList< UUID > val = owner.characteristicsByService.get( ParcelUuid.fromString( service.getUuid().toString() ) );
                    String list = "Compare with list: " + val;
                    String descriptor = "And descriptor: " + characteristic.getDescriptors();

                    // All four checks must pass: listed service, listed characteristic, the notify
                    // bit and a configuration descriptor. For properties 0x12 (read plus notify),
                    // 0x12 & 0x10 is 0x10, so it passes; 0x02 (read only) gives 0 and is skipped.
                    if ( val != null && val.contains( characteristic.getUuid() ) && ( charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY ) > 0 && notificationDescriptor != null )
                    {
                        LogManager.i( TAG, "Characteristic matched! " + characteristic.getUuid().toString() );
                        // The queue state is sampled before the add. The queue is driven from here
                        // only when it was idle.
                        boolean isNotificationPending = owner.isIdle();
                        owner.pendingNotifyCharacteristics.add( characteristic );
                        if ( isNotificationPending )
                            owner.processWriteQueue( gatt );
                    }
                }
            }
        }
    }
}
