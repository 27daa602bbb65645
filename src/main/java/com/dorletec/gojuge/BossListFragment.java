/*
 * Lets the user photograph or pick a picture of a Go board, crop it with a system crop activity,
 * then shrink and Base64-encode it and send it to CrazySenseiApiClient in two steps. The first
 * step returns a position string and the second returns board data. That board data is drawn on
 * GoBoardView and scored from the rule, turn, komi and handicap controls, and each result is saved
 * as a History record. Clicks on the board image or board view first pass a gate built from
 * UserData flags: first use, login, membership expiry and reward. When the gate refuses, a local
 * broadcast is sent instead of opening the picker. The flow runs in a fixed order: picker or
 * camera, then onActivityResult, then startCrop, then the crop result, then uploadImageToCrazy.
 * The fields photoUri, croppedUri, currentBitmap and jsonObject carry state between these steps.
 */
package com.dorletec.gojuge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment's fields hold state between asynchronous steps, so a result that arrives later
 * always acts on whatever these fields hold at that moment.
 */
public class BossListFragment extends Fragment {

    /**
     * These controls are bound in onCreateView and read by both showScore and the second upload
     * callback, so both paths score with the current settings.
     */
    private RadioGroup rgPlayerTurn, rgRules;
    private SeekBar sbKomi, sbHandicap;
    private TextView tvKomiValue, tvHandicapValue;
    ImageView chessImage;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to choose
     * between opening the album and taking a photo.
     */
    public static final int REQUEST_PERMISSON_SORAGE = 0x01;
    public static final int REQUEST_PERMISSON_CAMERA = 0x02;
    /**
     * These three request codes must stay distinct, because onActivityResult tells the pick,
     * capture and crop results apart only by these values.
     */
    int PICK_IMAGE_REQUEST = 10000;
    int REQUEST_IMAGE_CAPTURE = 20000;
    int REQUEST_CROP = 30000;
    /**
     * Set just before the camera starts; the camera writes to this Uri and returns no data, so
     * onActivityResult reads the field to find the photo.
     */
    private Uri photoUri;
    /**
     * The output target created by startCrop for the crop activity; it is read back when the
     * REQUEST_CROP result arrives.
     */
    private Uri croppedUri;
    private LoadingDialog loadingDialog;
    private TextView finalResult;
    private GoBoardView goBoardview;
    UserData mUserData;
    /**
     * BODY-level logging prints whole request and response bodies, including Base64 images, to the
     * log. The timeouts are 30 s to connect, 60 s to read and 30 s to write.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.BODY))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Holds the last login flag read from UserData, where "1" means logged in.
     */
    String isL="0";
    /**
     * The image to upload, set from the crop result or, if cropping cannot start, from the
     * original picture; bitmapToBase64 reads it.
     */
    private Bitmap currentBitmap;
    /**
     * Stays null until a second-stage response or refresh parses board data; the score, policy and
     * territory buttons refuse to act while it is null.
     */
    private JSONObject jsonObject;
    String ruleType="CN";
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new LoadingDialog is built each time the view is created; the upload paths show it and
        // dismiss it.
        loadingDialog = new LoadingDialog(getContext());
        mUserData = new UserData(getContext());
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        finalResult = view.findViewById(R.id.finalResult);
        // Lets long result text scroll inside the TextView instead of being cut off.
        finalResult.setMovementMethod(new ScrollingMovementMethod());
        chessImage = view.findViewById(R.id.chessImage);
        chessImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An isFirst value of "0" means no analysis has finished yet, so the first one is
                // free. The flag becomes "1" after the first successful second-stage response.
                String isFirst = new UserData(getContext()).getDate("isFirst", "0");
                if(isFirst.equals("0")){
                    showOptionsDialog();
                }else{
                    isL = new UserData(getContext()).getDate("isLogin", "0");
                    if(isL.equals("1")){
                        // A member who has not expired goes straight through. Otherwise the reward
                        // flag decides; it is cleared after each successful analysis, so one
                        // reward covers one analysis.
                        if(Utils.isNotExpired(getContext())){
                            showOptionsDialog();
                        }else{
                            String isRewardValid = new UserData(getContext()).getDate("isRewardValid", "0");
                            if(isRewardValid.equals("1")){
                                showOptionsDialog();
                            }else{
                                // Each button only sends a local broadcast action and returns. The
                                // fragment does not reopen the picker afterwards, so the user has
                                // to tap again.
                                new AlertDialog.Builder(getContext())
                                        .setTitle("温馨提示")
                                        .setMessage("您的会员已到期，您可以选择观看激励广告或者开通会员")
                                        .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).setPositiveButton("观看激励广告", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                //处理广告
                                                Intent intent = new Intent();
                                                intent.setAction("SHOW_AD");
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                            }
                                        }).setNeutralButton("续费", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                //去续费
                                                Intent intent = new Intent();
                                                intent.setAction("ZANZHU");
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                            }
                                        }).setCancelable(true).create().show();
                            }
                        }
                    }else{
                        //登录页面
                        Intent intent = new Intent();
                        // A user who is not logged in is sent by broadcast to the login action,
                        // and no picture flow starts.
                        intent.setAction("WXLOGIN");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);


                    }
                }
            }
        });
        goBoardview = view.findViewById(R.id.goBoardview);
        // Same gate as on chessImage; any change to the access rules must be made in both
        // listeners.
        goBoardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String isFirst = new UserData(getContext()).getDate("isFirst", "0");
                if(isFirst.equals("0")){
                    showOptionsDialog();
                }else{
                    isL = new UserData(getContext()).getDate("isLogin", "0");
                    if(isL.equals("1")){
                        if(Utils.isNotExpired(getContext())){
                            showOptionsDialog();
                        }else{
                            String isRewardValid = new UserData(getContext()).getDate("isRewardValid", "0");
                            if(isRewardValid.equals("1")){
                                showOptionsDialog();
                            }else{
                                new AlertDialog.Builder(getContext())
                                        .setTitle("温馨提示")
                                        .setMessage("您的会员已到期，您可以选择观看激励广告或者开通会员")
                                        .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).setPositiveButton("观看激励广告", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                //处理广告
                                                Intent intent = new Intent();
                                                intent.setAction("SHOW_AD");
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                            }
                                        }).setNeutralButton("续费", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                //去续费
                                                Intent intent = new Intent();
                                                intent.setAction("ZANZHU");
                                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                            }
                                        }).setCancelable(true).create().show();
                            }
                        }
                    }else{
                        //登录页面
                        Intent intent = new Intent();
                        intent.setAction("WXLOGIN");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);


                    }
                }
            }
        });

        // 初始化控件
        rgPlayerTurn = view.findViewById(R.id.rg_player_turn);
        rgRules = view.findViewById(R.id.rg_rules);
        sbKomi = view.findViewById(R.id.sb_komi);
        sbHandicap = view.findViewById(R.id.sb_handicap);
        tvKomiValue = view.findViewById(R.id.tv_komi_value);
        tvHandicapValue = view.findViewById(R.id.tv_handicap_value);

        // 按钮
        Button btnScore = view.findViewById(R.id.btn_score);
        Button btnPolicy = view.findViewById(R.id.btn_policy);
        Button btnTerritory = view.findViewById(R.id.btn_territory);

        // 设置SeekBar监听
        sbKomi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step is half a point; for example progress 13 gives 6.5, which is shown as
                // "6.5" or with the default locale's decimal mark.
                float komi = progress * 0.5f; // 每格0.5目
                tvKomiValue.setText(String.format(Locale.getDefault(), "%.1f", komi));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbHandicap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Handicap is the raw progress value, so the number of stones equals the step
                // count.
                tvHandicapValue.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 按钮点击事件
        btnScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scoring reads jsonObject directly, so it must be blocked until board data has
                // arrived.
                if(jsonObject!=null){
                    showScore();
                }else{
                    Toast.makeText(getContext(), "未发现识别棋盘", Toast.LENGTH_LONG).show();
                }

            }
        });
        btnPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 显示选点热力图
                if(jsonObject!=null){
                    // The heat map comes from data already passed to updateBoardData, which is why
                    // it is blocked while jsonObject is null.
                    goBoardview.showPolicy();
                }else{
                    Toast.makeText(getContext(), "未发现识别棋盘", Toast.LENGTH_LONG).show();
                }

            }
        });

        btnTerritory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 显示领地图
                if(jsonObject!=null){
                    goBoardview.showTerritory();
                }else{
                    Toast.makeText(getContext(), "未发现识别棋盘", Toast.LENGTH_LONG).show();
                }

            }
        });

        // 当前玩家变更
        rgPlayerTurn.setOnCheckedChangeListener((group, checkedId) -> {
            // Only the black button means black to play; any other checked id, including none,
            // means white.
            boolean isBlackTurn = checkedId == R.id.rb_black;
            goBoardview.setPlayerTurn(isBlackTurn);
        });
        // 初始化棋盘状态
        goBoardview.setGameOver(false);
        // 设置初始玩家
        boolean isBlackTurn = rgPlayerTurn.getCheckedRadioButtonId() == R.id.rb_black;
        goBoardview.setPlayerTurn(isBlackTurn);

        return view;
    }


    private void showOptionsDialog() {
        // The order of these labels must match the switch below: index 0 opens the album and index
        // 1 opens the camera.
        final CharSequence[] options = {"相册", "相机"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("选择操作");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        selectFromAblum();
                        break;
                    case 1:
                        takePhotoClick();
                        break;
                }
            }
        });
        builder.show();
    }
    /**
     * Reads the same controls as the upload callback and scores the stored jsonObject, so the
     * result updates when settings change without a new upload.
     */
    private void showScore() {
        // 获取下一手玩家
        boolean isBlackTurn = rgPlayerTurn.getCheckedRadioButtonId() == R.id.rb_black;

        // 获取规则设置
        boolean isChineseRules = rgRules.getCheckedRadioButtonId() == R.id.rb_chinese;
        float komiValue = sbKomi.getProgress() * 0.5f; // 每格0.5目
        int handicap = sbHandicap.getProgress();
          String scoreMessage = calculateScore(isChineseRules, isBlackTurn, komiValue, handicap, jsonObject);
        // 显示对话框
        new AlertDialog.Builder(getContext())
                .setTitle("得分")
                .setMessage(scoreMessage)
                .setPositiveButton("确定", null)
                .show();
    }
    /**
     * Chooses one of eight score fields by rule set, by side to move and by the game_over flag. A
     * missing field counts as 0 because of optDouble's default. It then subtracts handicap and
     * komi from the chosen score. For example, with Chinese rules, black to play, an unfinished
     * game, e_score_cb = 10, komi 6.5 and handicap 2, the result is 10 - 2 - 6.5 = 1.5, shown as
     * black leading 1.5. With e_score_cb = 7 the result is -1.5, shown as trailing 1.5.
     */
    private String calculateScore(boolean isChineseRules, boolean isBlackTurn,
                                  float komi, int handicap, JSONObject response) {

        // 从JSON实现获得真实得分
        // 获取日本规则分数
        float scoreJB = (float) response.optDouble("score_jb", 0.0);
        float scoreJW = (float) response.optDouble("score_jw", 0.0);
        // 获取中国规则分数
        float scoreCB = (float) response.optDouble("score_cb", 0.0);
        float scoreCW = (float) response.optDouble("score_cw", 0.0);

        // 获取预期得分
        float eScoreJB = (float) response.optDouble("e_score_jb", 0.0);
        float eScoreJW = (float) response.optDouble("e_score_jw", 0.0);
        float eScoreCB = (float) response.optDouble("e_score_cb", 0.0);
        float eScoreCW = (float) response.optDouble("e_score_cw", 0.0);


        // 判断终局状态
        boolean isGameOver = response.optBoolean("game_over"); // 无此字段默认视为进行中

        // 选择正确的得分版本
        float currentScore;
        if (isChineseRules) {
            currentScore = isBlackTurn
                    ? (isGameOver ? scoreCB : eScoreCB)
                    : (isGameOver ? scoreCW : eScoreCW);
        } else {
            currentScore = isBlackTurn
                    ? (isGameOver ? scoreJB : eScoreJB)
                    : (isGameOver ? scoreJW : eScoreJW);
        }

        // 计算最终分差（应用贴目和让子）
        float scoreDiff = currentScore - handicap - komi;

        // 规则显示名称
        String rulesName = isChineseRules ? "中国规则" : "日本规则";
        String scoreType = isGameOver ? "最终得分" : "预估得分";

        // The unit label is the same for both rule sets, and the text ends with two newlines.
        return String.format(Locale.getDefault(),
                "%s (%s)\n%s: %s %.1f目\n贴目: %.1f | 让子: %d\n\n",
                scoreType, rulesName,
                (isBlackTurn ? "黑方" : "白方"), (scoreDiff >= 0 ? "领先" : "落后"), Math.abs(scoreDiff),
                komi, handicap);
    }
    /*
    裁剪start
     */
    protected void takePhotoClick() {
        // Runtime permission checks exist only from API 23, so older versions go straight to the
        // camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestTakePhotoPermissions();
        } else {
            doTakePhoto();
        }
    }

    /**
     * 申请摄像头权限
     * Android6.0以上版本对权限进行了精简, 将权限分成两种普通权限与危险权限。
     * 普通权限系统会帮我们自动授权,危险权限则需要自己手动授权。
     * 另外危险权限如果为同一个权限组里面的任意一个权限被授权了,那么同一个组能里面其它的权限也会自动被授权。
     * 例如READ_EXTERNAL_STORAGE与WRITE_EXTERNAL_STORAGE是属于同一个权限组都是storage权限组,只要有一个权限授权了,
     * 同一权限组里的另外一个权限也会自动被授权
     */
    private void requestTakePhotoPermissions() {
        // The fragment's own requestPermissions is used, so the answer arrives in this fragment's
        // onRequestPermissionsResult. Cancel just closes the dialog and asks again only on the
        // next tap.
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasCameraPermission) {
            //没有授权，弹窗解释后申请摄像头权限
            new AlertDialog.Builder(getContext())
                    .setTitle("权限授予提醒")
                    .setMessage("APP需要获取存相机以及储权限用来拍照，是否授权？")
                    .setPositiveButton("确认授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //申请授权
                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    REQUEST_PERMISSON_CAMERA);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        }else {
            //执行拍照
            doTakePhoto();
        }
    }

    private void selectFromAblum() {
        // As with the camera, the permission check applies only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openAblumWithPermissionsCheck();
        } else {
            openAblum();
        }
    }

    private void openAblumWithPermissionsCheck() {
        boolean hasReadPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasWritePermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // If either storage permission is missing, both are requested together under
        // REQUEST_PERMISSON_SORAGE.
        if (!hasReadPermission || !hasWritePermission) {
            //没有授权，编写申请权限代码
            //弹窗解释用户为什么要申请权限
            new AlertDialog.Builder(getContext())
                    .setTitle("权限提醒")
                    .setMessage("APP需要获取存储权限用来打开相册，是否授权？")
                    .setPositiveButton("确认授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //申请授权
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSON_SORAGE);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        } else {
            //有权限，直接执行打开操作
            openAblum();
        }
    }

    private void openAblum() {


        // ACTION_PICK on the external images collection returns the chosen item's content Uri in
        // the result Intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }
    /*
    拍照
     */
    private void doTakePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile = createImageFile();
        if (photoFile != null) {
            try {
                // The authority is the package name plus ".myfileprovider" and has to match the
                // FileProvider set up for the app. getUriForFile throws if it does not match, and
                // that exception also lands in the catch below.
                photoUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".myfileprovider", photoFile);
                // Let the camera app write to the URI
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // If no activity can take the capture intent, startActivityForResult throws, which
                // leads to the no-camera-app toast.
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }catch (Exception e){
                Toast.makeText(getContext(), "未发现相机应用", Toast.LENGTH_LONG).show();
            }

        }


    }
    /**
     * Another camera launch that aims the intent at one vendor camera component. It then checks
     * with resolveActivity whether anything can handle the intent and shows a toast if nothing
     * can.
     */
    private void doTakePhoto2() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // 尝试设置特定相机包（可选）
            // 注意：这种方式可能不适用于所有设备
            intent.setComponent(new ComponentName(
                    "com.huawei.camera",
                    "com.huawei.camera.CameraActivity"
            ));
        } catch (Exception e) {
            // 如果特定相机包不可用，使用默认相机
            intent.setComponent(null);
        }
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            // 创建临时文件用于存储照片
            File photoFile = createImageFile();
            if (photoFile == null) {
                Toast.makeText(getContext(), "创建文件失败", Toast.LENGTH_SHORT).show();
                return;
            }

            // 使用FileProvider获取安全URI
            photoUri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".myfileprovider",
                    photoFile);

            // 为所有可能处理此Intent的应用授予临时权限
            List<ResolveInfo> resInfoList = getContext().getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, photoUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // 设置输出URI
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // 启动相机
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } else {
            Toast.makeText(getContext(), "未找到相机应用，请检查系统设置",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 所有权限均成功授权
     * @param grantResults
     * @return
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
    /**
     * 申请权限结果返回处理
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 申请结果数组, 里面都是int类型的整数
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant is acted on only when every result for the matching code is granted. Any denial,
        // and any other request code, ends in the settings toast.
        if(requestCode== REQUEST_PERMISSON_SORAGE&&hasAllPermissionsGranted(grantResults)){
            //用户同意权限,执行我们的操作
            openAblum();
        }else if (requestCode== REQUEST_PERMISSON_CAMERA&&hasAllPermissionsGranted(grantResults)) {
            //执行拍照操作
            doTakePhoto();
        }else{
            //用户拒绝授权,提示到系统设置中打开权限
            Toast.makeText(getContext(), "您禁止了相关权限,请到手机系统设置中打开相应权限", Toast.LENGTH_LONG).show();
        }


        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 打开相册/相机返回结果处理
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The three checks are independent. A pick gives its Uri in data, while a capture gives
        // none and uses photoUri. Both go on to cropping.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri imageUri = data.getData();
                startCrop(imageUri); // 启动裁剪
            }
        }
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            startCrop(photoUri); // 启动裁剪
        }
        if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            if (croppedUri != null) {
                // Only croppedUri is read here, so the crop must have written to the Uri that
                // startCrop created. An IOException is only printed, and the loading dialog has
                // not been shown yet at this point.
                try (InputStream in = getContext().getContentResolver().openInputStream(croppedUri)) {
                    Bitmap croppedBitmap = BitmapFactory.decodeStream(in);
                    // A crop app can report success without writing the output file.
                    if (croppedBitmap == null) {
                        finalResult.setText("没有检测到棋盘，请重新矫正");
                        return;
                    }
                    currentBitmap = croppedBitmap;
                    uploadImageToCrazy();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scales the image to fit a 256-pixel box, compresses it as JPEG at quality 70 and encodes it
     * with NO_WRAP. NO_WRAP gives one unbroken line that fits in a JSON string.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        // 压缩图片
        Bitmap scaledBitmap = scaleBitmap(bitmap, 256);

        // 转换为Base64
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }
    private Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        // The smaller of the two ratios keeps the aspect ratio within maxSize. For example,
        // 1024x768 gives min(0.25, 0.333) = 0.25, so 256x192. Images smaller than the box are
        // scaled up: 128x100 gives 2.0, so 256x200.
        float scaleFactor = Math.min(
                (float)maxSize / bitmap.getWidth(),
                (float)maxSize / bitmap.getHeight()
        );
        return Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * scaleFactor),
                Math.round(bitmap.getHeight() * scaleFactor),
                true
        );
    }
    /**
     * Posts the encoded image, a fixed user id, a version string and the device model as JSON
     * through the shared client, then shows the raw response body in finalResult.
     */
    private void uploadImageToServer() {
        // 将Bitmap转换为Base64字符串
        String imageBase64 = bitmapToBase64(currentBitmap);
        String deviceModel = Build.MODEL;
        String version = "1.0.2";
        try {
            // 创建JSON请求体
            JSONObject json = new JSONObject();
            json.put("image_base64", imageBase64);
            json.put("user_id", "user123");
            json.put("version", version);
            json.put("device_model", deviceModel);
            // 创建请求体
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"),
                    json.toString()
            );
            // 创建请求
            Request request = new Request.Builder()
                    .url("http://server.example/nfc/gojuge/test.php")
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build();
            loadingDialog.show();
            // 执行请求
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println("eee="+e.toString());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String finalResult2 = response.body().string();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            finalResult.setText(finalResult2);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // 错误处理

        }

    }
    /**
     * Loads board data from outside this fragment. It does nothing before the view exists. A parse
     * failure is rethrown as a RuntimeException, and success sets jsonObject so the three analysis
     * buttons work.
     */
    public void refresh(String position,String finalResult2) {
        if(goBoardview!=null){
            try {
                jsonObject = new JSONObject(position);
                goBoardview.updateBoardData(jsonObject);
                finalResult.setText(finalResult2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }
    /*
    上传新API
     */
    private void uploadImageToCrazy() {
        // 将Bitmap转换为Base64字符串
        String imageBase64 = bitmapToBase64(currentBitmap);
        try {

            // Shown before any network call; every exit below is meant to dismiss it.
            loadingDialog.show();
            // 1. 创建API客户端
            CrazySenseiApiClient apiClient = new CrazySenseiApiClient();
            // 2. 发送请求
            apiClient.uploadGoBoardImage(imageBase64, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println("onFailure="+e.toString());
                    if (getActivity() == null) return; // the user has left the screen
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // 成功获取响应内容
                        String responseData = response.body().string();

                        // 输出到日志
                        Log.d("crazy", "上传成功: " + responseData);


                        try {
                            // 使用JSONObject解析响应字符串
                            JSONObject responseJson = new JSONObject(responseData);

                            // 获取"position"字段的内容
                            String position = responseJson.getString("position");
                            // Only the presence of an ERROR key matters here, not its value; it is
                            // checked on the UI thread before the second request.
                            boolean isError = responseJson.has("ERROR");
                            //获取size
                            int size = responseJson.getInt("size");
                            //index
                            String index = responseJson.getString("index");
                            // Skips UI work once the fragment is detached from its activity.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(isError){
                                        //提示错误
                                        loadingDialog.dismiss();
                                        finalResult.setText("没有检测到棋盘，请重新矫正");
                                    }else{
                                        // Removes every whitespace character, so "ab c\nd" becomes
                                        // "abcd" before it is sent with index and size.
                                        String position2 = position.replaceAll("\\s", "");
                                        //处理识别结果
                                        apiClient.uploadGoBoardPostion(position2,index, size, new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                if (getActivity() == null) return;
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadingDialog.dismiss();
                                                        Toast.makeText(getContext(), "请求position失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                loadingDialog.dismiss();
                                                if (response.isSuccessful()) {
                                                    String responseData = response.body().string();
                                                    if (getActivity() == null) return;
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Only this path and refresh set jsonObject, so the
                                                                // buttons start working after the first successful
                                                                // analysis.
                                                                jsonObject = new JSONObject(responseData);
                                                                goBoardview.updateBoardData(jsonObject);
                                                                boolean isBlackTurn = rgPlayerTurn.getCheckedRadioButtonId() == R.id.rb_black;
                                                                boolean isChineseRules = rgRules.getCheckedRadioButtonId() == R.id.rb_chinese;
                                                                float komiValue = sbKomi.getProgress() * 0.5f; // 每格0.5目
                                                                int handicap = sbHandicap.getProgress();
                                                                String  analyzeWinningChance =  calculateScore(isChineseRules, isBlackTurn, komiValue, handicap, jsonObject);
                                                                finalResult.setText(analyzeWinningChance);
                                                                // 保存到历史记录
                                                                History history = new History();
                                                                // The id is the MD5 of the current time in
                                                                // milliseconds as a string, so two saves in the same
                                                                // millisecond would share an id.
                                                                String id = Utils.calculateMd5(System.currentTimeMillis()+"");
                                                                history.setId(id);
                                                                history.setTime(System.currentTimeMillis());
                                                                history.setTitle(analyzeWinningChance);
                                                                history.setScore(jsonObject.toString());
                                                                RealmHelper.getInstance().insertHistory(history);
                                                                // Marks the free first analysis as used and clears
                                                                // the reward flag, so the next analysis needs
                                                                // membership or a new reward.
                                                                new UserData(getContext()).saveDate("isFirst", "1");
                                                                new UserData(getContext()).saveDate("isRewardValid", "0");
                                                            } catch (JSONException e) {
                                                                Log.e("crazy", "解析position失败", e);
                                                                Toast.makeText(getContext(), "请求position失败", Toast.LENGTH_SHORT).show();
                                                            }

                                                        }
                                                    });

                                                } else {
                                                    // The body was not read, so the response is closed
                                                    // here before the same failure path used for network
                                                    // errors is reused.
                                                    response.close();
                                                    onFailure(call, new IOException("HTTP " + response.code()));
                                                }
                                            }
                                        });
                                    }


                                }

                            });

                        } catch (JSONException e) {

                            Log.e("crazy", "解析响应失败", e);
                            loadingDialog.dismiss();
                        }

                    } else {
                        Log.e("crazy", "上传失败: " + response.code());
                        // Closes the unread response and sends the non-2xx status to onFailure as
                        // "HTTP <code>", so one place shows the failure toast.
                        response.close();
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            // 错误处理
            System.out.println("Exception="+e.toString());
        }

    }

    /**
     * The file goes in the app's own external Pictures directory. createTempFile adds random
     * characters to the "go_" + timestamp prefix, so two calls in the same second still give
     * different files. An IOException gives null.
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "go_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            return File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    // 启动裁剪
    private void startCrop(Uri sourceUri) {
        try {
            File outputFile = createImageFile();
            // Each crop gets a new output file. If that file is null, getUriForFile throws and the
            // catch below uploads the original picture.
            croppedUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".myfileprovider", outputFile);

            // If no activity handles this crop action, startActivityForResult throws and the catch
            // below falls back to the uncropped image.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(sourceUri, "image/*");

            // 设置权限
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // 通过ClipData让裁剪应用获得输出URI的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Putting the output Uri in ClipData lets the grant flags above cover it as well
                // as the source Uri, so the crop activity can write the result.
                cropIntent.setClipData(ClipData.newRawUri("",croppedUri));
                cropIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }

            cropIntent.putExtra("crop", "true");

            // One manufacturer gets a fixed square aspect ratio; every other device gets 0, which
            // leaves the ratio free.
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                // 三星设备使用1:1宽高比
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
            } else {
                cropIntent.putExtra("aspectX", 0); // 不设置宽高比
                cropIntent.putExtra("aspectY", 0);
            }
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("noScaleInCrop", true);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, croppedUri);
            // With return-data false, the crop result comes only through the file at croppedUri
            // and not as a Bitmap extra.
            cropIntent.putExtra("return-data", false);
            startActivityForResult(cropIntent, REQUEST_CROP);
        } catch (Exception e) {
            Toast.makeText(getContext(), "裁剪功能不可用", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            // 直接使用原图
            try (InputStream in = getContext().getContentResolver().openInputStream(sourceUri)) {
                currentBitmap = BitmapFactory.decodeStream(in);
                uploadImageToCrazy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a text summary for "CN" or "JP" rules; any other value is treated as "CN". It reads
     * the current score and the predicted end score for each side from fields such as score_cb or
     * e_score_jw. getString followed by parseFloat accepts both numeric and string values, and
     * throws on a missing or non-numeric field.
     */
    public String analyzeWinningChance(JSONObject json, String selectedRule) throws JSONException {
        // 验证规则有效性
        if (!selectedRule.equals("CN") && !selectedRule.equals("JP")) {
            selectedRule = "CN"; // 默认按中国规则
        }

        // 提取当前得分和预测得分
        String scorePrefix = selectedRule.equals("CN") ? "c" : "j";

        // 计算当前领先情况
        float currentBlackScore = Float.parseFloat(json.getString("score_" + scorePrefix + "b"));
        float currentWhiteScore = Float.parseFloat(json.getString("score_" + scorePrefix + "w"));
        // A positive lead favours black and a negative lead favours white; the unit is 子 under
        // Chinese rules and 目 under Japanese rules.
        float currentLead = currentBlackScore - currentWhiteScore;

        // 计算预测终局领先情况
        float endBlackScore = Float.parseFloat(json.getString("e_score_" + scorePrefix + "b"));
        float endWhiteScore = Float.parseFloat(json.getString("e_score_" + scorePrefix + "w"));
        float endLead = endBlackScore - endWhiteScore;

        StringBuilder analysis = new StringBuilder();

        // 显示当前局势
        if (currentLead > 0) {
            analysis.append(String.format(Locale.CHINA, "当前: 黑领先 %.1f %s\n",
                    currentLead,
                    selectedRule.equals("CN") ? "子" : "目"));
        } else if (currentLead < 0) {
            analysis.append(String.format(Locale.CHINA, "当前: 白领先 %.1f %s\n",
                    Math.abs(currentLead),
                    selectedRule.equals("CN") ? "子" : "目"));
        } else {
            analysis.append("当前: 平局\n");
        }

        // 显示预测终局结果
        if (endLead > 0) {
            analysis.append(String.format(Locale.CHINA, "预测终局: 黑胜 %.1f %s\n",
                    endLead,
                    selectedRule.equals("CN") ? "子" : "目"));
        } else if (endLead < 0) {
            analysis.append(String.format(Locale.CHINA, "预测终局: 白胜 %.1f %s\n",
                    Math.abs(endLead),
                    selectedRule.equals("CN") ? "子" : "目"));
        } else {
            analysis.append("预测终局: 平局\n");
        }

        // 计算胜率（按领先幅度的逻辑函数）
        float k = selectedRule.equals("CN") ? 0.15f : 0.3f;
        // A logistic curve over the predicted lead, with a steeper curve for Japanese rules. For
        // example, CN with endLead 10 gives 1/(1+e^-1.5) = 0.818, so 81.8% for black; JP with
        // endLead -4 gives 1/(1+e^1.2) = 0.231, so 23.1% for black and 76.9% for white.
        float blackWinProb = 1.0f / (1.0f + (float)Math.exp(-endLead * k));

        // 根据领先优势大小给出置信度
        String confidence = "";
        // A lead of exactly 5.0 counts as medium and exactly 2.0 as low, because both comparisons
        // are strict.
        if (Math.abs(endLead) > 5.0f) confidence = "高置信度";
        else if (Math.abs(endLead) > 2.0f) confidence = "中等置信度";
        else confidence = "低置信度";

        // Locale.CHINA fixes the decimal mark whatever the device locale, and %% prints a literal
        // percent sign.
        analysis.append(String.format(Locale.CHINA, "黑方胜率: %.1f%% (%s)\n",
                blackWinProb * 100, confidence));
        analysis.append(String.format(Locale.CHINA, "白方胜率: %.1f%%",
                (1.0f - blackWinProb) * 100));

        return analysis.toString();
    }
}
