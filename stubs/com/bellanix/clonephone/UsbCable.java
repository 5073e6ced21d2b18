/*
 * Stands in for the USB-C data cable between two phones in one Robolectric run, and for the USB
 * permission dialog. The new phone (USB host) sees a device already in Android Open Accessory mode
 * with one bulk IN and one bulk OUT endpoint; the old phone sees the REBARIT accessory. The two ends
 * are a real Unix socket pair: the accessory's descriptor is one end's file descriptor (UsbLink reads
 * and writes it with its own FileInputStream/FileOutputStream), and the host's bulk transfers read
 * and write the other end. Register Manager and Connection as shadows.
 */
package com.bellanix.clonephone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UsbCable {
    private static volatile boolean allow;
    private static SocketChannel hostEnd, accessoryEnd;
    private static InputStream hostIn;
    private static OutputStream hostOut;

    private UsbCable() {}

    /** Joins the two phones; allow is what the user answers in the USB permission dialog. */
    static void plug(Context context, boolean allowAccess) throws Exception {
        allow = allowAccess;
        Path socket = Files.createTempDirectory("usb-cable").resolve("cable");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            hostEnd = SocketChannel.open(UnixDomainSocketAddress.of(socket));
            accessoryEnd = server.accept();
        }
        hostIn = Channels.newInputStream(hostEnd);
        hostOut = Channels.newOutputStream(hostEnd);
        ShadowUsbManager usb = Shadow.extract(context.getSystemService(UsbManager.class));
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface face = new UsbInterface(0, 0, "Android Accessory", UsbConstants.USB_CLASS_VENDOR_SPEC,
                UsbConstants.USB_SUBCLASS_VENDOR_SPEC, 0);
        face.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "AOA", 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{face});
        usb.addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18D1, 0x2D01, 0, 0, 0, "REBARIT",
                "REBARIT CLONE", "3.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default()), false);
        usb.setAttachedUsbAccessory(new UsbAccessory("REBARIT", "REBARIT CLONE", "Android phone transfer", "3.0",
                null, "1"));
    }

    static void unplug() throws IOException {
        if (hostEnd != null) hostEnd.close();
        if (accessoryEnd != null) accessoryEnd.close();
        hostEnd = accessoryEnd = null;
    }

    /**
     * The descriptor Android hands the accessory side. Java keeps a socket's descriptor private, so
     * it is read through sun.misc.Unsafe (no --add-opens needed).
     */
    private static FileDescriptor accessoryDescriptor() throws ReflectiveOperationException {
        Class<?> type = Class.forName("sun.misc.Unsafe");
        Field field = type.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        long offset = (long) type.getMethod("objectFieldOffset", Field.class)
                .invoke(unsafe, accessoryEnd.getClass().getDeclaredField("fd"));
        return (FileDescriptor) type.getMethod("getObject", Object.class, long.class).invoke(unsafe, accessoryEnd, offset);
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            try {
                return new ParcelFileDescriptor(accessoryDescriptor());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent reply) {
            if (allow) grantPermission(device);
            answer(reply);
        }

        @Implementation
        protected void requestPermission(UsbAccessory accessory, PendingIntent reply) {
            if (allow) grantPermission(accessory);
            answer(reply);
        }

        private static void answer(PendingIntent reply) {
            try {
                reply.send(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The host's bulk transfers: OUT writes into the cable, IN reads what the accessory wrote. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return hostIn.read(buffer, offset, length);
                hostOut.write(buffer, offset, length);
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
