// Stand-in for the CaptchaImageView view library, which no registry serves (see README): an ImageView that
// makes a random six-character code, draws it into its image, and draws a different one on regenerate().
package test.jinesh.captchaimageviewlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

public class CaptchaImageView extends ImageView {
    private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final int LENGTH = 6;

    private final Random random = new Random();
    private String captchaCode = "";

    public CaptchaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        regenerate();
    }

    public String getCaptchaCode() {
        return captchaCode;
    }

    public void regenerate() {
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < LENGTH; i++) {
                builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
            }
            code = builder.toString();
        } while (code.equals(captchaCode));
        captchaCode = code;

        Bitmap bitmap = Bitmap.createBitmap(240, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(224, 224, 224));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        for (int i = 0; i < 4; i++) {
            canvas.drawLine(0, random.nextInt(80), 240, random.nextInt(80), paint);
        }
        paint.setColor(Color.rgb(33, 33, 33));
        paint.setTextSize(44);
        for (int i = 0; i < LENGTH; i++) {
            canvas.drawText(code.substring(i, i + 1), 14 + i * 37, 50 + random.nextInt(20), paint);
        }
        setImageBitmap(bitmap);
    }
}
