/*
 * Offers a button that starts the ZBar scanner activity limited to QR codes, above a tutorial text
 * with an inline image. When the scan returns successfully, EasyUtils.parseExtraUrl turns the
 * scanned text into an extra id, which is handed to FetchExtraContentHelper. Devices without a
 * camera get a toast instead of the scanner.
 */
package cz.sylero.easy.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import cz.sylero.R;
import cz.sylero.easy.EasyUtils;
import cz.sylero.easy.sync.FetchExtraContentHelper;

public class ScannerFragment extends Fragment {

    private Button mButton;
    private TextView mTextView;

    /**
     * Request code that onActivityResult matches to recognise the scanner's result.
     */
    private final static int ZBAR_SCANNER_REQUEST = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mButton = (Button) view.findViewById(R.id.button);
        mTextView = (TextView) view.findViewById(R.id.textView_tutorial);

        // One typeface from the app assets is shared by the button and the tutorial text.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Bold.otf");
        mButton.setTypeface(tf);
        mButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                launchQRScanner();
            }
        });

        mTextView.setTypeface(tf);
        ImageSpan is = new ImageSpan(getActivity(), R.drawable.qr_extra,ImageSpan.ALIGN_BOTTOM);

        // Converts the HTML markup of the string resource into styled text; the span offsets below
        // count characters of this result, not of the raw resource.
        Spanned s = Html.fromHtml(getString(R.string.qr_tutorial));

        SpannableString ss = new SpannableString(s);
        
        // The image replaces the characters from offset 34 up to 39, so the converted text must be
        // at least 39 characters long or setSpan throws.
        ss.setSpan(is, 34, 39, 0);
        mTextView.setText(ss);
    }

    public void launchQRScanner() {
        if (isCameraAvailable()) {
            Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
            // 64 = QR code symbology
            intent.putExtra("SCAN_MODES", new int[]{64});
            // The fragment starts the activity itself, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
        } else {
            Toast.makeText(getActivity(), "Tvoje za\u0792zen\ufffd nem\ufffd fotoapar\ufffdt", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isCameraAvailable() {
        // Checks only the feature flag for a back-facing camera.
        return getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        switch (requestCode) {
            case ZBAR_SCANNER_REQUEST:
                // A cancelled scan returns without fetching anything.
                if (resultCode == Activity.RESULT_OK) {
                    String extraId = EasyUtils.parseExtraUrl(data.getStringExtra("SCAN_RESULT"));
                    new FetchExtraContentHelper(getActivity()).fetch(extraId, false);
                }
                break;
        }
    }
}
