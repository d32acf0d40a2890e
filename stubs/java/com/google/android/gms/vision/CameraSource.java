// Stand-in for Mobile Vision's CameraSource: the camera is a device, which can't be had here. In its
// place start() reads the picture that the system property "stub.camera.picture" names (a PNG or
// JPEG file) and hands it, as one frame, to the detector on the camera's own thread; without the
// property, or with a file that is no picture, start() fails as a camera that can't open.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {
    private final Detector<?> detector;
    private volatile boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** A still picture needs no focus. */
        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        String path = System.getProperty("stub.camera.picture");
        if (path == null)
            throw new IOException("no camera: name a picture with -Dstub.camera.picture=<file>");
        BufferedImage picture = ImageIO.read(new File(path));
        if (picture == null)
            throw new IOException("not a picture: " + path);
        int width = picture.getWidth(), height = picture.getHeight();
        int[] argb = picture.getRGB(0, 0, width, height, null, 0, width);
        running = true;
        new Thread(() -> {
            if (running)
                detector.receiveFrame(argb, width, height);
        }, "CameraSource").start();
        return this;
    }

    public void stop() {
        running = false;
    }
}
