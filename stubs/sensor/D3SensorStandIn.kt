// Stand-in for the D3 CGM sensor, a Bluetooth LE device that can't be had here. It runs on
// Robolectric's Bluetooth shadows and speaks the D3 protocol as the app's side of it is written
// (D3ProtocolManager, D3ProtocolSupport, D3ReadingParser, D3HandshakeController): it advertises
// the CGM service, offers the characteristics the app reads and subscribes to, answers
// set-password, verify-password, activate and report-stored-records, and sends the readings it is
// given as 2AA7 notifications. Whether the app accepts an answer is the app's own decision.
package com.zenladex.ddot.stubs.sensor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenladex.ddot.D3SecurityManager
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class D3SensorStandIn(
    val address: String,
    val serialNumber: String,
    private val factoryCode: Int,
    /** The 4-digit password set on the transmitter; null until a set-password arrives. */
    var password: String? = null,
) {
    private val crypto = D3SecurityManager()
    private val main = Handler(Looper.getMainLooper())
    /** Glucose values (tenths of mmol/L) by sequence number. */
    private val records = mutableListOf<Int>()
    private var verified = false
    private var runningStatus = 0x01
    private var sessionStartSeconds = 0L
    private var link: Link? = null
    /** A D3 sensor advertises its serial after "DN-", the name the app looks for when it reconnects. */
    private val advertisedName = "DN-$serialNumber"

    val service = BluetoothGattService(uuid(0x181F), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        characteristic(0x2AA8, PROPERTY_READ)
        characteristic(0x2AA9, PROPERTY_READ)
        characteristic(0x2AAA, PROPERTY_READ)
        characteristic(0x2AA7, PROPERTY_NOTIFY)
        characteristic(0x2AAC, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE or PROPERTY_INDICATE)
        characteristic(0x2A52, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE or PROPERTY_INDICATE)
    }

    /** Switches the phone's Bluetooth on and makes this sensor answer connections to [address]. */
    fun attach(context: Context) {
        val adapter = adapter(context)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(advertisedName)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        refreshReadValues()
    }

    /** Sends one advertisement to each running scan whose filters let it through. */
    fun advertise(context: Context, rssi: Int = -50) {
        val adapter = adapter(context)
        val name = advertisedName.toByteArray()
        val record = ScanRecord.parseFromBytes(
            byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x1F, 0x18, (name.size + 1).toByte(), 0x09) + name,
        )
        val result = ScanResult(adapter.getRemoteDevice(address), record, rssi, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).activeScans.forEach { scan ->
            if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettingsAllMatches, result)
            }
        }
    }

    /** Records a glucose value (tenths of mmol/L) and, while connected, notifies it as live. */
    fun measure(glucoseTenthsMmol: Int) {
        records += glucoseTenthsMmol
        refreshReadValues()
        link?.notify(0x2AA7, encrypt(measurement(records.lastIndex, history = false)))
    }

    /** The radio link drops without either side asking. */
    fun dropLink() {
        link?.let { main.post { it.app.onConnectionStateChange(it.gatt, 8, BluetoothProfile.STATE_DISCONNECTED) } }
        link = null
        verified = false
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        val current = Link(gatt, shadow.gattCallback)
        link = current
        verified = false
        shadow.setGattCallback(current)
        main.post { gatt.connect() }
    }

    /**
     * Sits between the shadow GATT and the app's callback: a real radio answers later, so each
     * callback is posted, and the sensor's own answers follow a write.
     */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        /** Characteristics whose notifications or indications the app has switched on (CCCD). */
        private val subscribed = mutableSetOf<UUID>()

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            main.post { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            main.post { app.onCharacteristicRead(gatt, ch, value, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.value?.any { it.toInt() != 0 } == true) subscribed += descriptor.characteristic.uuid
            main.post { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val written = ch.value.copyOf()
            main.post { app.onCharacteristicWrite(gatt, ch, status) }
            when (ch.uuid) {
                uuid(0x2AAC) -> answerControlPoint(written)?.let { notify(0x2AAC, it) }
                uuid(0x2A52) -> answerRecordAccess(written)
            }
        }

        fun notify(characteristic: Int, value: ByteArray) {
            val ch = service.getCharacteristic(uuid(characteristic))
            if (ch.uuid !in subscribed) return
            main.post { if (link === this) app.onCharacteristicChanged(gatt, ch, value) }
        }
    }

    private fun answerControlPoint(packet: ByteArray): ByteArray? {
        val opcode = packet.firstOrNull()?.toInt()?.and(0xFF) ?: return null
        if (opcode == SetPassword && packet.size == 17) {
            val inner = crypto.aes128EcbDecrypt(packet.copyOfRange(1, 17), D3SecurityManager.D3_INITIAL_KEY)
                ?.let { crypto.unpadPkcs7(it) } ?: return plain(SetPassword, Failed)
            if (password != null || inner.size < 2) return plain(SetPassword, Failed)
            password = "%04d".format(((inner[0].toInt() and 0xFF) shl 8) or (inner[1].toInt() and 0xFF))
            refreshReadValues()
            return encryptWith(D3SecurityManager.D3_INITIAL_KEY, reply(SetPassword, Ok))
        }
        val key = password?.let(crypto::derivedKey) ?: return plain(opcode, Failed)
        val inner = crypto.aes128EcbDecrypt(packet, key)?.let { crypto.unpadPkcs7(it) }
            ?.takeIf { it.size >= 3 && crcOk(it) }
            // Anything that does not decrypt with this sensor's password is a wrong password.
            ?: return plain(VerifyPassword, WrongPassword)
        return when (inner[0].toInt() and 0xFF) {
            VerifyPassword -> {
                val sent = ((inner[2].toInt() and 0xFF) shl 8) or (inner[3].toInt() and 0xFF)
                verified = "%04d".format(sent) == password
                if (verified) encryptWith(key, reply(VerifyPassword, Ok)) else plain(VerifyPassword, WrongPassword)
            }
            Activate -> {
                if (!verified) return plain(Activate, Failed)
                if (u16(inner, 5) != factoryCode) return encryptWith(key, reply(Activate, BadFactoryCode))
                if (runningStatus != 0x00) {
                    sessionStartSeconds = u32(inner, 1)
                    runningStatus = 0x00
                    refreshReadValues()
                }
                encryptWith(key, reply(Activate, Ok))
            }
            else -> plain(inner[0].toInt() and 0xFF, Failed)
        }
    }

    private fun answerRecordAccess(packet: ByteArray) {
        val current = link ?: return
        val inner = password?.let(crypto::derivedKey)?.let { crypto.aes128EcbDecrypt(packet, it) }
            ?.let { crypto.unpadPkcs7(it) }?.takeIf { verified && it.size >= 7 && crcOk(it) && it[0].toInt() == 0x01 }
        if (inner == null) {
            current.notify(0x2A52, reply(0x01, Failed))
            return
        }
        current.notify(0x2A52, reply(0x01, Ok))
        for (seq in u16(inner, 1)..minOf(u16(inner, 3), records.lastIndex)) {
            current.notify(0x2AA7, encrypt(measurement(seq, history = true)))
        }
        current.notify(0x2AA7, withCrc(byteArrayOf(0xAA.toByte(), 0, 0)))
    }

    /** 2AA7 frame: sequence, glucose, flags, trend, trend rate, two spare bytes, mode, spare, CRC. */
    private fun measurement(seq: Int, history: Boolean): ByteArray = withCrc(
        le16(seq) + le16(records[seq]) + byteArrayOf(if (history) 0x80.toByte() else 0, 0) + le16(0) +
            byteArrayOf(0, 0, runningStatus.toByte(), 0),
    )

    private fun refreshReadValues() {
        val feature = byteArrayOf(0x01, 1, 0, 0, if (password != null) 1 else 0, 1, 1, 14, 5)
        service.getCharacteristic(uuid(0x2AA8)).value = withCrc(feature)
        // The last sequence recorded: 0xFFFF (-1) while there is none.
        val status = le16(records.size - 1) + byteArrayOf(runningStatus.toByte()) + le16(factoryCode)
        service.getCharacteristic(uuid(0x2AA9)).value = withCrc(status)
        val runSeconds = if (sessionStartSeconds == 0L) 0 else System.currentTimeMillis() / 1000 - sessionStartSeconds
        service.getCharacteristic(uuid(0x2AAA)).value =
            withCrc(le32(sessionStartSeconds) + le32(runSeconds) + byteArrayOf(0))
    }

    private fun reply(opcode: Int, status: Int) = withCrc(byteArrayOf(ResponsePrefix.toByte(), opcode.toByte(), status.toByte()))
    private fun plain(opcode: Int, status: Int) = reply(opcode, status)
    private fun encrypt(frame: ByteArray) = password?.let(crypto::derivedKey)?.let { encryptWith(it, frame) } ?: frame
    private fun encryptWith(key: ByteArray, frame: ByteArray) = crypto.aes128EcbEncrypt(frame, key)!!
    private fun withCrc(data: ByteArray) = data + le16(crypto.crc16Ccitt(data))
    private fun crcOk(data: ByteArray) = crypto.crc16Ccitt(data.copyOf(data.size - 2)) == u16(data, data.size - 2)

    private fun BluetoothGattService.characteristic(id: Int, properties: Int) {
        val ch = BluetoothGattCharacteristic(uuid(id), properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        ch.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        addCharacteristic(ch)
    }

    private companion object {
        const val ResponsePrefix = 0x1C
        const val SetPassword = 0x7A
        const val VerifyPassword = 0x7B
        const val Activate = 0x1A
        const val Ok = 0x01
        const val Failed = 0x00
        const val BadFactoryCode = 0x02
        const val WrongPassword = 0x04
        const val ScanSettingsAllMatches = 1

        fun adapter(context: Context): BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        fun uuid(id: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(id))
        fun le16(v: Int) = byteArrayOf((v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte())
        fun le32(v: Long) = le16((v and 0xFFFF).toInt()) + le16(((v shr 16) and 0xFFFF).toInt())
        fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
        fun u32(b: ByteArray, at: Int) = u16(b, at).toLong() or (u16(b, at + 2).toLong() shl 16)
    }
}
