/*
 * Builds and parses the byte packets sent over the USB link. Bare commands are single bytes. Every
 * other packet starts with a type byte and a version byte, then a 4-byte count and per-entry
 * fields written with DataOutputStream. Encoders check limits before or while writing and throw
 * IOException when a limit is broken. Decoders check the header, bound each count before
 * allocating, recheck every entry and reject leftover bytes. Inventory, app list and selection
 * packets carry version 3, while catalog and clone-selection packets carry version 1.
 */
package com.bellanix.clonephone

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object UsbCloneProtocol {
    /**
     * Command and packet type codes. Each is the first byte of a packet and is compared after
     * masking to 0..255.
     */
    const val INVENTORY_REQUEST = 0x29
    const val INVENTORY = 0x2a
    const val SELECTION = 0x2b
    const val PREPARING = 0x2c
    const val ACCEPTED = 0x2d
    const val DECLINED = 0x2e
    const val ERROR = 0x2f
    const val SOURCE_SELECTION_REQUEST = 0x30
    const val APP_LIST_REQUEST = 0x31
    private const val APP_LIST = 0x32
    private const val APP_SELECTION = 0x33
    /**
     * Catalog and clone-selection packets write VERSION - 2, which is 1, so they are told apart
     * from the version-3 packets by their version byte as well as their type.
     */
    private const val VERSION = 3
    private const val MAX_CATEGORIES = 32
    private const val MAX_APPS = 2000
    /**
     * The text limits count UTF-16 chars, not encoded bytes, because they are compared against
     * String.length.
     */
    private const val MAX_ID = 32
    private const val MAX_CATALOG_APPS = 3000
    private const val MAX_CATALOG_TEXT = 512
    /**
     * 1048576 is 2^20 bytes, the ceiling for an encoded app list, catalog or clone selection.
     */
    private const val MAX_PACKET_BYTES = 1048576

    /**
     * bytes may be -1, the lowest value either inventory side accepts, while count must be
     * non-negative.
     */
    class Category(@JvmField val id: String, @JvmField val count: Int, @JvmField val bytes: Long)
    class AppEntry(@JvmField val packageName: String, @JvmField val label: String, @JvmField val bytes: Long)

    /**
     * True only for a packet of exactly one byte that equals command. For example, command(0x2f)
     * gives [0x2f], and is(that, 0x2f) is true, but a longer packet starting with 0x2f is false.
     */
    @JvmStatic
    fun `is`(packet: ByteArray?, command: Int): Boolean =
        packet != null && packet.size == 1 && packet[0].toInt().and(255) == command

    /**
     * toByte keeps only the low 8 bits, which is enough for every code here because all of them
     * are below 0x80.
     */
    @JvmStatic
    fun command(command: Int): ByteArray = byteArrayOf(command.toByte())

    /**
     * Layout is type 0x2a, version 3, an int count, then per category a writeUTF id, an int count
     * and a long bytes. One category ("a", 2, 10) takes 1+1+4+(2+1)+4+8 = 21 bytes.
     */
    @JvmStatic
    fun encodeInventory(categories: List<Category>): ByteArray {
        if (categories.size > MAX_CATEGORIES) throw IOException("USB_PROTOCOL")
        return ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeByte(INVENTORY)
                output.writeByte(VERSION)
                output.writeInt(categories.size)
                for (category in categories) {
                    // Entries are checked as they are written, so a bad entry throws midway and
                    // the partly filled buffer is dropped.
                    if (category.id.length > MAX_ID || category.count < 0 || category.bytes < -1L)
                        throw IOException("USB_PROTOCOL")
                    // writeUTF writes a 2-byte length before the modified UTF-8 text, which
                    // decodeCategories reads back with readUTF.
                    output.writeUTF(category.id)
                    output.writeInt(category.count)
                    output.writeLong(category.bytes)
                }
            }
        }.toByteArray()
    }

    @JvmStatic
    fun decodeInventory(packet: ByteArray): List<Category> {
        val input = DataInputStream(ByteArrayInputStream(packet))
        // A packet shorter than the header makes readUnsignedByte throw EOFException, which is an
        // IOException like the explicit rejections.
        if (input.readUnsignedByte() != INVENTORY || input.readUnsignedByte() != VERSION)
            throw IOException("USB_PROTOCOL")
        // The count is read here and range-checked in decodeCategories before any entry is read.
        return decodeCategories(input, input.readInt())
    }

    /**
     * Unlike the catalog encoder, the whole list is written first and the total size is checked
     * once at the end.
     */
    @JvmStatic
    fun encodeApps(apps: List<AppEntry>): ByteArray {
        if (apps.size > MAX_APPS) throw IOException("USB_PROTOCOL")
        val rawBuffer = ByteArrayOutputStream()
        DataOutputStream(rawBuffer).use { output ->
            output.writeByte(APP_LIST)
            output.writeByte(VERSION)
            output.writeInt(apps.size)
            for (app in apps) {
                // A package name must be 1 to 255 chars, a label at most 512 chars, and bytes must
                // be non-negative. decodeApps applies the same limits.
                if (app.packageName.isEmpty() || app.packageName.length > 255 || app.label.length > 512 ||
                    app.bytes < 0L
                ) throw IOException("USB_PROTOCOL")
                output.writeUTF(app.packageName)
                output.writeUTF(app.label)
                output.writeLong(app.bytes)
            }
        }
        // This runs after use{} has closed the stream, so every written byte is counted against
        // the 1 MiB ceiling.
        if (rawBuffer.size() > MAX_PACKET_BYTES) throw IOException("USB_PROTOCOL")
        return rawBuffer.toByteArray()
    }

    /**
     * Checks the 0x32 type and version 3, then hands the stream, now positioned at the count, to
     * the private overload.
     */
    @JvmStatic
    fun decodeApps(packet: ByteArray): List<AppEntry> {
        val raw = DataInputStream(ByteArrayInputStream(packet))
        if (raw.readUnsignedByte() != APP_LIST || raw.readUnsignedByte() != VERSION)
            throw IOException("USB_PROTOCOL")
        return decodeApps(raw)
    }

    /**
     * Reads the count and entries from the stream's current position, so the header must already
     * have been consumed.
     */
    private fun decodeApps(input: DataInputStream): List<AppEntry> {
        val count = input.readInt()
        // A negative or oversized count is rejected before buildList sizes its capacity from it.
        if (count !in 0..MAX_APPS) throw IOException("USB_PROTOCOL")
        return buildList(count) {
            repeat(count) {
                val packageName = input.readUTF()
                val label = input.readUTF()
                val bytes = input.readLong()
                if (packageName.isEmpty() || packageName.length > 255 || label.length > 512 ||
                    bytes < 0L
                ) throw IOException("USB_PROTOCOL")
                add(AppEntry(packageName, label, bytes))
            }
            // On a ByteArrayInputStream, available() is the number of unread bytes, so any
            // trailing data after the last entry fails the packet.
            if (input.available() != 0) throw IOException("USB_PROTOCOL")
        }
    }

    /**
     * Layout is type 0x33, version 3, an int count, then one writeUTF package name each. The count
     * is taken from packages.size.
     */
    @JvmStatic
    fun encodeAppSelection(packages: Collection<String>): ByteArray {
        if (packages.size > MAX_APPS) throw IOException("USB_PROTOCOL")
        return ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeByte(APP_SELECTION)
                output.writeByte(VERSION)
                output.writeInt(packages.size)
                for (packageName in packages) {
                    if (packageName.isEmpty() || packageName.length > 255) throw IOException("USB_PROTOCOL")
                    output.writeUTF(packageName)
                }
            }
        }.toByteArray()
    }

    /**
     * The result is a LinkedHashSet, so order is kept and repeated names collapse. Four encoded
     * names with one repeat decode to three entries.
     */
    @JvmStatic
    fun decodeAppSelection(packet: ByteArray): LinkedHashSet<String> {
        val input = DataInputStream(ByteArrayInputStream(packet))
        if (input.readUnsignedByte() != APP_SELECTION || input.readUnsignedByte() != VERSION)
            throw IOException("USB_PROTOCOL")
        val count = input.readInt()
        if (count !in 0..MAX_APPS) throw IOException("USB_PROTOCOL")
        return LinkedHashSet<String>(count).also { packages ->
            repeat(count) {
                val packageName = input.readUTF()
                if (packageName.isEmpty() || packageName.length > 255)
                    throw IOException("USB_PROTOCOL")
                packages.add(packageName)
            }
            if (input.available() != 0) throw IOException("USB_PROTOCOL")
        }
    }

    /**
     * Layout is type 0x2b, version 3, an int count, then writeUTF ids. ["a"] encodes as 0x2b,
     * 0x03, 00 00 00 01, 00 01, 'a', 9 bytes in all. Empty ids are accepted here and by
     * decodeSelection.
     */
    @JvmStatic
    fun encodeSelection(ids: Collection<String>): ByteArray {
        if (ids.size > MAX_CATEGORIES) throw IOException("USB_PROTOCOL")
        return ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeByte(SELECTION)
                output.writeByte(VERSION)
                output.writeInt(ids.size)
                for (id in ids) {
                    if (id.length > MAX_ID) throw IOException("USB_PROTOCOL")
                    output.writeUTF(id)
                }
            }
        }.toByteArray()
    }

    @JvmStatic
    fun decodeSelection(packet: ByteArray): LinkedHashSet<String> {
        val input = DataInputStream(ByteArrayInputStream(packet))
        if (input.readUnsignedByte() != SELECTION || input.readUnsignedByte() != VERSION)
            throw IOException("USB_PROTOCOL")
        val count = input.readInt()
        // At most 32 ids, matching the encoder's limit. Duplicates collapse in the returned set.
        if (count !in 0..MAX_CATEGORIES) throw IOException("USB_PROTOCOL")
        return LinkedHashSet<String>(count).also { ids ->
            repeat(count) {
                val id = input.readUTF()
                if (id.length > MAX_ID) throw IOException("USB_PROTOCOL")
                ids.add(id)
            }
            if (input.available() != 0) throw IOException("USB_PROTOCOL")
        }
    }

    /**
     * Shared by decodeInventory after its header check. It also enforces the end-of-packet rule,
     * so the inventory must end right after its last category.
     */
    private fun decodeCategories(input: DataInputStream, count: Int): List<Category> {
        if (count !in 0..MAX_CATEGORIES) throw IOException("USB_PROTOCOL")
        return buildList(count) {
            repeat(count) {
                val id = input.readUTF()
                val fileCount = input.readInt()
                val bytes = input.readLong()
                // Mirrors encodeInventory: id at most 32 chars, count non-negative, bytes at least
                // -1.
                if (id.length > MAX_ID || fileCount < 0 || bytes < -1L) throw IOException("USB_PROTOCOL")
                add(Category(id, fileCount, bytes))
            }
            if (input.available() != 0) throw IOException("USB_PROTOCOL")
        }
    }

    /**
     * Uses type 0x34 with version 1. Size overflows throw APP_CATALOG_TOO_LARGE, while a bad entry
     * throws USB_PROTOCOL, so callers can tell the two failures apart.
     */
    @JvmStatic
    fun encodeAppCatalog(apps: List<CloneAppPicker.App>): ByteArray {
        if (apps.size > MAX_CATALOG_APPS) throw IOException("APP_CATALOG_TOO_LARGE")
        return ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeByte(CLONE_APP_CATALOG)
                output.writeByte(VERSION - 2)
                output.writeInt(apps.size)
                for (app in apps) {
                    if (app.packageName.length > MAX_CATALOG_TEXT ||
                        app.name.length > MAX_CATALOG_TEXT || app.bytes < 0L
                    ) throw IOException("USB_PROTOCOL")
                    output.writeUTF(app.packageName)
                    output.writeUTF(app.name)
                    output.writeLong(app.bytes)
                    // Checked after each app, so an oversized catalog stops as soon as it crosses
                    // 1 MiB. DataOutputStream writes straight into buffer, so buffer.size() is
                    // current.
                    if (buffer.size() > MAX_PACKET_BYTES)
                        throw IOException("APP_CATALOG_TOO_LARGE")
                }
            }
        }.toByteArray()
    }

    @JvmStatic
    fun decodeAppCatalog(packet: ByteArray): ArrayList<CloneAppPicker.App> {
        val input = DataInputStream(ByteArrayInputStream(packet))
        if (input.readUnsignedByte() != CLONE_APP_CATALOG || input.readUnsignedByte() != VERSION - 2)
            throw IOException("USB_PROTOCOL")
        val count = input.readInt()
        // Up to 3000 apps, a higher ceiling than the 2000 allowed in app-list packets.
        if (count !in 0..MAX_CATALOG_APPS) throw IOException("USB_PROTOCOL")
        return ArrayList<CloneAppPicker.App>(count).also { apps ->
            repeat(count) {
                val packageName = input.readUTF()
                val name = input.readUTF()
                val bytes = input.readLong()
                // Besides the encoder's length and bytes limits, the decoder also rejects blank
                // package names.
                if (packageName.isBlank() || packageName.length > MAX_CATALOG_TEXT ||
                    name.length > MAX_CATALOG_TEXT || bytes < 0L
                ) throw IOException("USB_PROTOCOL")
                apps += CloneAppPicker.App(packageName, name, bytes)
            }
            if (input.available() != 0) throw IOException("USB_PROTOCOL")
        }
    }

    /**
     * Type bytes for the catalog and the combined selection, both sent with version 1.
     */
    const val CLONE_APP_CATALOG = 0x34
    const val CLONE_SELECTION = 0x35

    /**
     * Layout is type 0x35, version 1, a category count and writeUTF ids, then a package count and
     * writeUTF names. (["a"], ["p"]) gives 1+1+4+3+4+3 = 16 bytes.
     */
    @JvmStatic
    fun encodeCloneSelection(
        categories: Collection<String>,
        packages: Collection<String>
    ): ByteArray {
        // Both counts are bounded before writing; the 1 MiB ceiling is checked on the finished
        // array.
        if (categories.size > MAX_CATEGORIES ||
            packages.size > MAX_CATALOG_APPS
        ) throw IOException("USB_PROTOCOL")
        return ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeByte(CLONE_SELECTION)
                output.writeByte(VERSION - 2)
                output.writeInt(categories.size)
                for (category in categories) {
                    if (category.length > MAX_ID) throw IOException("USB_PROTOCOL")
                    output.writeUTF(category)
                }
                output.writeInt(packages.size)
                for (packageName in packages) {
                    if (packageName.isBlank() || packageName.length > MAX_CATALOG_TEXT)
                        throw IOException("USB_PROTOCOL")
                    output.writeUTF(packageName)
                }
            }
        }.toByteArray().also { encoded ->
            if (encoded.size > MAX_PACKET_BYTES) throw IOException("USB_PROTOCOL")
        }
    }

    @JvmStatic
    fun decodeCloneSelection(packet: ByteArray): CloneSelection {
        val input = DataInputStream(ByteArrayInputStream(packet))
        if (input.readUnsignedByte() != CLONE_SELECTION || input.readUnsignedByte() != VERSION - 2)
            throw IOException("USB_PROTOCOL")
        // The two sections are read in the order written. Categories must be complete before the
        // package count is read, and each section is bounded before its set is allocated.
        val categoryCount = input.readInt()
        if (categoryCount !in 0..MAX_CATEGORIES) throw IOException("USB_PROTOCOL")
        val categories = LinkedHashSet<String>(categoryCount).apply {
            repeat(categoryCount) {
                val category = input.readUTF()
                if (category.length > MAX_ID) throw IOException("USB_PROTOCOL")
                add(category)
            }
        }
        val packageCount = input.readInt()
        if (packageCount !in 0..MAX_CATALOG_APPS) throw IOException("USB_PROTOCOL")
        val packages = LinkedHashSet<String>(packageCount).apply {
            repeat(packageCount) {
                val packageName = input.readUTF()
                if (packageName.isBlank() || packageName.length > MAX_CATALOG_TEXT)
                    throw IOException("USB_PROTOCOL")
                add(packageName)
            }
        }
        // Leftover bytes are only checked after both sections, so extra data anywhere past the
        // last package fails the packet.
        if (input.available() != 0) throw IOException("USB_PROTOCOL")
        return CloneSelection(categories, packages)
    }

    /**
     * Holds the decoded category ids and package names in arrival order, with duplicates already
     * removed.
     */
    class CloneSelection(
        @JvmField val categories: LinkedHashSet<String>,
        @JvmField val packages: LinkedHashSet<String>
    )
}
