/*
 * Connects bonded classic Bluetooth devices that SensorManager accepts and passes each open RFCOMM
 * socket to the listener. A background thread is started in the constructor and walks the bonded
 * devices over and over while not paused. When paused is true, that thread blocks on lock;
 * resume() clears the flag and wakes it, and pause() sets it again. As a broadcast receiver
 * handling the actions listed by createFilter(), the scanner turns ACL connect events into connect
 * attempts on new threads and forwards disconnect events to the listener. connect() is
 * synchronized on the scanner, so connects from the loop and from broadcasts run one at a time.
 */
package app.bluetooth.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.bluetooth.device.SensorManager
import java.io.IOException

class ClassicConnectionScanner(
    private val adapter: BluetoothAdapter,
    private val deviceManager: SensorManager
) : BroadcastReceiver() {

    private val scanThread = Thread { scanLoop() }
    private val lock = Object()
    /**
     * Starts true, so the scan thread waits until the first resume().
     */
    private var paused = true

    private var listener: ClassicConnectionListener? = null

    init {
        scanThread.start()
    }

    @Synchronized
    private fun connect(device: BluetoothDevice) {
        // Incompatible devices and devices the manager already reports as connected are skipped,
        // so a repeat scan does not open a second socket.
        if (!SensorManager.isCompatibleDevice(device)) return
        if (deviceManager.isConnected(device)) return

        val socket = device.createRfcommSocketToServiceRecord(SensorManager.sppUuid)

        try {
            socket.connect()
            listener?.onConnected(device, socket)
        } catch (e: IOException) {
            println(">> [BTClassicConnection] Failed to connect device: ${device.name}, possibly because device is offline")
        } finally {
            // A socket that connected stays open for the listener; a socket that failed to connect
            // is closed here.
            if (!socket.isConnected) socket.close()
        }
    }

    /**
     * Returns null when the broadcast has no device, the device is not compatible, or its type is
     * not classic-only, so onReceive ignores that broadcast.
     */
    private fun extractDevice(intent: Intent): BluetoothDevice? {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (device == null) return null
        if (!SensorManager.isCompatibleDevice(device)) return null
        if (device.type != BluetoothDevice.DEVICE_TYPE_CLASSIC) return null

        return device
    }

    private fun scanLoop() {
        while (true) {
            synchronized(lock) {
                if (paused) {
                    // wait() releases lock while paused, and the notify() in resume() wakes this
                    // thread.
                    lock.wait()
                }
            }

            println(">> [BTClassicConnection] Scanning...")

            val devices: Set<BluetoothDevice> = adapter.bondedDevices

            for (device in devices) {
                // A pause stops the sweep between devices: the remaining devices are skipped, and
                // the outer loop then blocks in wait().
                if (synchronized(lock) { paused }) continue
                connect(device)
            }
        }
    }

    fun createFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        return filter
    }

    fun setListener(listener: ClassicConnectionListener?) {
        this.listener = listener
    }

    /**
     * Only a change from paused to running notifies, so calling resume() while already running
     * does nothing.
     */
    fun resume() {
        synchronized(lock) {
            if (paused) {
                println(">> [BTClassicConnection] Starting the scanning process...")
                paused = false
                lock.notify()
            }
        }
    }

    /**
     * Does not stop a connect that is already in progress; it takes effect at the next device
     * check.
     */
    fun pause() {
        synchronized(lock) {
            if (!paused) {
                println(">> [BTClassicConnection] Stopping the scanning process...")
                paused = true
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> {
                val device = extractDevice(intent) ?: return
                listener?.onDisconnectRequested(device)
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val device = extractDevice(intent) ?: return
                // Off the main thread: the socket connect blocks, and so does a connect in progress.
                Thread { connect(device) }.start()
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val device = extractDevice(intent) ?: return
                listener?.onDisconnected(device)
            }
        }
    }
}
