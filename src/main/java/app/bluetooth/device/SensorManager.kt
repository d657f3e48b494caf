package app.bluetooth.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.bluetooth.scan.ClassicConnectionListener
import app.bluetooth.scan.ClassicConnectionScanner
import app.sensor.ClassicConnection
import app.sensor.ConnectionType
import app.sensor.LowEnergyConnection
import app.sensor.SensorConnection
import app.sensor.channel.SensorChannel
import app.sensor.channel.classic.ClassicSensorChannel
import app.sensor.channel.gatt.GattSensorChannel
import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Manages and controls connected sensors.
 */
class SensorManager (context: Context) : ClassicConnectionListener {

    /**
     * Holds the SPP UUID and the name test used to decide which discovered devices count as
     * sensors.
     */
    companion object {

        /**
         * This is the default UUID used by Bluetooth SPP mode.
         */
        val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")!!

        /**
         * Determines if a device is a compatible sensor.
         */
        fun isCompatibleDevice(device: BluetoothDevice): Boolean {

            // Devices without a name are never treated as compatible
            if (device.name == null) {
                // Checked first because a device whose name is unknown reports null, and contains
                // cannot be called on it.
                return false
            }

            // Compatible devices carry this marker in their name
            return device.name.contains("MelsaVo", ignoreCase = true)
        }
    }

    /**
     * This lock ensure prevents two threads modifying the datastore at once.
     */
    private val lock = Object()

    /**
     * Maintains a list of Classic BT connections we've made to compatible sensors.
     */
    private val classicSensors = LinkedHashMap<String, SensorConnection>()

    /**
     * Maintains a list of sessions corresponding to each of the sensors we've
     * connected.
     */
    private val sessions = LinkedHashMap<String, SensorChannel>()

    /**
     * BluetoothAdapter instance for this device.
     */
    private val adapter: BluetoothAdapter

    /**
     * Listens for when device BT is turned on or off.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        // Runs on the thread the receiver was registered for, so scanning starts and stops from
        // system broadcasts rather than from callers.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Any other broadcast, or a null intent, is ignored.
            if (intent == null ||
                BluetoothAdapter.ACTION_STATE_CHANGED != intent.action) {
                return
            }

            // Here we will start or stop scanning based on the current adapter state
            when(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                // Other states such as turning on or off fall through with no action, and so does
                // ERROR when the extra is missing.
                BluetoothAdapter.STATE_OFF -> stopScanning()
                BluetoothAdapter.STATE_ON -> startScanning()
            }
        }
    }

    /**
     * ClassicConnectionScanner instance to find nearby Classic BT devices.
     */
    private val scanner: ClassicConnectionScanner

    /**
     * A listener that receives asynchronous sensor events.
     */
    var listener: SensorListener? = null

    /**
     * A new SensorManager instance that uses the given application context
     * to interact with the system Bluetooth controller.
     *
     * @param context Application context instance to access the BT controller.
     */
    init {
        // The adapter is fetched once and kept; later isEnabled checks read its live state.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = manager.adapter

        // Register for system Bluetooth events
        context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        // Initialize scanner
        scanner = ClassicConnectionScanner(adapter, this)
        // The listener is passed to the constructor and also set here, so callbacks reach this
        // manager by both routes.
        scanner.setListener(this)

        // Register for system broadcast receivers
        context.registerReceiver(scanner, scanner.createFilter())
    }

    /**
     * Called when a SPP connection has been established.
     */
    override fun onConnected(device: BluetoothDevice, socket: BluetoothSocket) {
        // Connect and disconnect callbacks may arrive on other threads, so index updates share one
        // lock.
        synchronized(lock) {

            // Do nothing if we're already connected to this device
            if (isConnected(device)) {
                // A duplicate connection for a known address is closed and dropped, so the first
                // socket stays the one in use.
                try {
                    socket.close()
                } catch (ex: IOException) { }
                return
            }

            // Record the device and its connection with the matching device
            println(">> [BMSSensorManager] Connected classic BT sensor with name: ${device.name}")
            val connection = ClassicConnection(socket)
            // Entries are keyed by MAC address, which is also the key used for sessions.
            this.classicSensors[device.address] = connection

            // Fire connected event
            this.listener?.didConnectSensor(connection)
        }
    }

    /**
     * Required by ClassicConnectionListener; cleanup happens in onDisconnected instead.
     */
    override fun onDisconnectRequested(device: BluetoothDevice) {
        // No action is needed here
    }

    /**
     * Called when a classic BT sensor has been disconnected.
     */
    override fun onDisconnected(device: BluetoothDevice) {
        // Same lock as onConnected, so a connection is never removed while it is being added.
        synchronized(lock) {

            // Do nothing if the sensor disconnected was not what we were connected to
            val connection = this.classicSensors[device.address] ?: return

            // Do nothing if we have not made a classic connection to this sensor
            if (connection.type != ConnectionType.Classic) {
                // Only classic connections own a BluetoothSocket, so the cast below relies on this
                // check.
                return
            }

            // Close the active session with this sensor, if it exists
            pauseSession(connection)
            // The session is stopped and removed before the socket closes, so it is never left
            // reading a closed socket.
            this.sessions[device.address]?.stop()
            this.sessions.remove(device.address)

            // Close the connection to the device
            try {
                (connection as ClassicConnection).socket.close()
            } catch (ex: IOException) { }

            // Remove the sensor from our index
            println(">> [BMSSensorManager] Disconnected classic BT sensor with name: ${device.name}")
            // Removal happens after cleanup so that pauseSession above still finds the sensor in
            // the index.
            this.classicSensors.remove(device.address)

            // Fire disconnected event
            this.listener?.didDisconnectSensor(connection)
        }
    }

    /**
     * Disconnects a sensor and cleans up references to it.
     */
    fun disconnectSensor(sensor: SensorConnection) {

        // Same lock as the callback paths, so the index is never changed by two threads at once.
        synchronized(lock) {

            // Do nothing if the sensor is not connected
            if (!this.classicSensors.containsKey(sensor.device.address)) {
                // Unknown sensors are ignored, which also makes a second call for the same sensor
                // harmless.
                return
            }

            // Close the active session with this sensor if it exists
            pauseSession(sensor)
            // Order matches onDisconnected: pause, stop the session, close the link, remove it from
            // the index, then notify.
            this.sessions[sensor.device.address]?.stop()
            this.sessions.remove(sensor.device.address)

            // Close the connection to the device
            sensor.disconnect()

            // Remove the sensor from our index
            println(">> [BMSSensorManager] Disconnected sensor with name: ${sensor.device.name}")
            this.classicSensors.remove(sensor.device.address)

            // Fire disconnected event
            this.listener?.didDisconnectSensor(sensor)
        }
    }

    /**
     * Disconnects all active connections.
     */
    fun disconnectAll() {

        // Disconnect all active connections
        val connections = arrayListOf<SensorConnection>()
        // A copy is made because disconnectSensor removes entries from classicSensors during the
        // loop.
        connections.addAll(this.classicSensors.values)
        connections.forEach { disconnectSensor(it) }
    }

    /**
     * Fetches the session corresponding to this device.
     */
    fun getSession(sensor: SensorConnection): SensorChannel? {
        // Returns null until connectSensor has created a session for this address.
        return this.sessions[sensor.device.address]
    }

    /**
     * Retrieves a sensor connection with the given address, or otherwise null if
     * we do not have a connection to this device.
     */
    fun getSensorByAddress(macAdress: String): SensorConnection? {
        // Lookup is by the same MAC address key that onConnected stores.
        return this.classicSensors[macAdress]
    }

    /**
     * Determines if we have already made a connection to this sensor or not.
     */
    fun isConnected(device: BluetoothDevice): Boolean {
        // Counts only sensors in the classic index, whatever their connection type.
        return this.classicSensors.containsKey(device.address)
    }

    /**
     * Starts scanning for nearby devices that can be connected to.
     */
    fun startScanning() {

        // Do nothing if the adapter is not turned on
        if (!this.adapter.isEnabled) {
            // Scanning is started again by the state receiver when the adapter turns on.
            println(">> [SensorHub] Tried to start scanning while BT is turned off")
            return
        }

        // If scanning is already enabled, we don't need to start it again
        if (ScanState.instance.enabled) {
            // While continuous scanning is enabled, this returns without resuming the scanner.
            return
        }

        // Start the scanners
        this.scanner.resume()
    }

    /**
     * Starts a connection session with this device, if one isn't already active.
     */
    @Throws(IOException::class)
    fun connectSensor(sensor: SensorConnection) {

        // Do nothing if we have not made a connection to this sensor
        if (!this.classicSensors.containsKey(sensor.device.address)) {
            // A sensor must first be indexed through onConnected before a session can be made.
            return
        }

        // Keep track of if this session is already active
        if (!this.sessions.containsKey(sensor.device.address)) {

            // Determine what type of connection we have to this sensor
            val session: SensorChannel = when (sensor.type) {
                // The cast follows from the type tag; a mismatched tag would throw
                // ClassCastException.
                ConnectionType.Classic -> ClassicSensorChannel(sensor as ClassicConnection)
                ConnectionType.LowEnergy -> GattSensorChannel(sensor as LowEnergyConnection)
            }

            // Start the session with this sensor
            session.start()
            // The session is stored only after start() returns; if start throws IOException,
            // nothing is recorded.
            this.sessions[sensor.device.address] = session
        }

        // Make sure streaming has been started
        val session = this.sessions[sensor.device.address]
        // The session cannot be null here because one was found or created just above.
        if (!session!!.isStreaming) {
            session.startStreaming()
        }
    }

    /**
     * While continuous scanning is enabled, the scanner keeps running even after a stop request.
     */
    fun stopScanning() {

        // Do nothing if the adapter is not turned on
        if (!this.adapter.isEnabled) {
            // When the adapter is already off there is nothing to pause.
            return
        }

        // Do nothing while continuous scanning is enabled
        if (ScanState.instance.enabled) {
            return
        }

        // Stop the scanners
        this.scanner.pause()
    }

    /**
     * Stops the current session with this device from streaming but makes it
     * so we are still listening for incoming packets from it.
     */
    fun pauseSession(sensor: SensorConnection) {

        // Do nothing if we have not made a connection to this sensor
        if (!this.classicSensors.containsKey(sensor.device.address)) {
            // Sensors not in the index have no session to pause.
            return
        }

        // Check if we have an active session with this sensor
        val session = this.sessions[sensor.device.address] ?: return

        // stopStreaming() is called only while streaming, which the connection paths rely on
        // before stopping a session.
        if (session.isStreaming) {
            session.stopStreaming()
        }
    }
}
