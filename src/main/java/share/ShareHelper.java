package share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.ralrivia.h5app.MainActivity;

public class ShareHelper {
    public static void shareImage(String base64, MainActivity activity) {
        byte[] decode = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "图片", "图片");
        // A null or empty URI means the image was not stored, so no chooser is started.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }
}
