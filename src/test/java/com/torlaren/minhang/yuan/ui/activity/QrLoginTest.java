/*
 * Opens the barcode scanner from the Work tab, shows it a generated QR frame and checks the login
 * confirmation screen it opens. `scan` walks the UI to the scanner and fires the preview surface's
 * callbacks, so the scanner opens its camera. It then encodes the text with ZXing into a 240x240
 * matrix, copies it into the luminance plane of an NV21 buffer and delivers it as a preview frame.
 * The test grants the camera permission first, and finds the uuid extra both when it comes from a
 * URL's `uuid` parameter and when the code is a bare string. Confirm and cancel each end with
 * their own toast.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Work tab's "input data" entry scans the web console's QR code and confirms or cancels its login. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {

    /** Opens the scanner from the Work tab and shows it a preview frame (NV21) holding the code. */
    static Activity scan(AppHost host, Activity board, String code) throws Exception {
        board.findViewById(R.id.tab_rb_work).performClick();
        host.follow(800);
        board.findViewById(R.id.input_data_view).performClick();
        // Button -1 is DialogInterface.BUTTON_POSITIVE; it accepts the prompt and opens the
        // scanner.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        Activity scanner = host.follow(1500);
        assertTrue(scanner instanceof BarSannerActivity);
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are called here directly, so the scanner sets up its camera before the
        // frame below is sent.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");

        int size = 240;
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        // NV21 is a full-size Y plane followed by interleaved VU at quarter resolution, so 240 *
        // 240 * 3 / 2 = 86400 bytes. The chroma part is left zero.
        byte[] nv21 = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            // 16 and 235 are the black and white ends of video-range luma, so dark modules read
            // dark and light ones light.
            for (int x = 0; x < size; x++) nv21[y * size + x] = (byte) (m.get(x, y) ? 16 : 235);
        }
        Camera.Parameters p = camera.getParameters();
        // The preview size must match the buffer, or the decoder would read the bytes with the
        // wrong width.
        p.setPreviewSize(size, size);
        camera.setParameters(p);
        shadowOf(camera).invokePreviewCallback(nv21);
        // A decoded code opens the confirm screen, which is what this returns.
        return host.follow(3000);
    }

    @Test
    public void scannedCodeConfirmsOrCancelsTheWebLogin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000011", "master123");

        Activity confirm = scan(host, board, "http://127.0.0.1/qrlogin?uuid=web-uuid-1");
        assertTrue(confirm instanceof BarScannerConfirmActivity);
        // From a URL code, only the `uuid` query value reaches the confirm screen.
        assertEquals("web-uuid-1", confirm.getIntent().getStringExtra("uuid"));
        confirm.findViewById(R.id.scanner_btn_confrim_pc).performClick();
        host.follow(1500);
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());

        // A bare code with no URL is passed on as the uuid unchanged.
        Activity again = scan(host, board, "web-uuid-2");
        assertEquals("web-uuid-2", again.getIntent().getStringExtra("uuid"));
        again.findViewById(R.id.scanner_btn_cancel_pc).performClick();
        host.follow(1500);
        assertEquals("取消登录！", ShadowToast.getTextOfLatestToast());
        // After cancelling, the confirm screen closes itself.
        assertTrue(again.isFinishing());
    }
}
