/*
 * Shows a swipeable preview of the images passed in the intent and, when the print button is
 * pressed, prints the current one as a single photo job with an animated printing scene. Pressing
 * print first checks the printer status from the status callback. It then renders the chosen image
 * on the single-thread executor to a page-sized white bitmap, saved as print_image.jpg in the app
 * files directory, and switches the container from the preview scene to the print scene with a
 * slide and bounds transition. The job is submitted only after that transition ends. Job-state
 * notifications are filtered to the submitted job and applied on the UI thread by
 * applyPrintJobState. That method moves between the sending, printing and completed layouts, runs
 * colour-stage animations, or shows a failure dialog. After completion or an acknowledged failure,
 * the print scene fades out and the preview scene is rebuilt.
 */
package com.hihonor.print.ui.job;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.hihonor.hwddmp.arkmiddlesdk.R;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.report.PrintJobRecord;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.imagepreview.BackgroundView;
import com.hihonor.print.ui.widget.imagepreview.ImagePreView;
import com.hihonor.print.ui.widget.imagepreview.ImagePreviewAdapter;
import com.hihonor.print.ui.widget.imagepreview.viewpager.ImageViewPager2;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.PrintBleUtil;
import com.hihonor.print.util.PrintingAnimationUtil;
import com.hihonor.uikit.hwbutton.widget.HwButton;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnFrameLayout;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.uikit.hwimageview.widget.HwImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.DetailViewTask;
import unnamed.TargetDispatchRunnable;
import com.bumptech.glide.signature.ObjectKey;

/**
 * 预览图片和打印结果的界面
 */
public class ImagePrintingActivity extends PrintBaseActivity
        implements PrintJobManager.PrintJobStateChangeListener, HnPrintManager.PrinterStatusCallback {

    private static final String TAG = "ImagePrintingActivity";

    /**
     * Image URIs read from the "uri_list" extra; mCurrentPosition indexes into this list when
     * saving and when naming the print job.
     */
    private ArrayList<Uri> mImageUris;

    /**
     * Page of the preview the user is on. onPageSelected updates it, onSaveInstanceState saves it,
     * and onCreate restores it before the preview adapter scrolls to it.
     */
    private int mCurrentPosition = 0;

    /**
     * The job most recently submitted. onPrintJobStateChanged uses its id to filter notifications
     * and then replaces it with the manager's current copy of the job.
     */
    private HnPrintJobInfo mHnPrintJobInfo;

    /**
     * Print settings from the intent. They supply copies, page ranges, filling mode and the media
     * size that fixes the rendered bitmap's dimensions, and they are passed to every preview
     * adapter.
     */
    private HonorPrintAttributes mHonorPrintAttributes;

    /**
     * Only one blink animator exists at a time: winkleLoadingImage cancels the old one before
     * creating a new one, so only one loading indicator blinks.
     */
    private ValueAnimator mWinkleAnimator;

    private ImagePreviewAdapter mImagePreviewAdapter;

    /**
     * One worker thread, so the image save and the job submission queued on it run one after
     * another and off the UI thread; onDestroy shuts it down.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Both scenes are inflated into mLayoutContainer, and entering one replaces the container's
     * children. Every view field must therefore be looked up again after a switch, which
     * initScenePreView and initScenePrintView do.
     */
    Scene mScenePreview;

    Scene mScenePrint;

    /**
     * Background drawn behind the whole window. It follows the pager's scroll position except
     * while isTransAnimating is set.
     */
    private BackgroundView mBackgroundView;

    /**
     * Loading indicators 1 to 4 blink in turn for the startPosition, yellow, red and blue stages
     * reported in the job's custom info.
     */
    private View mLoadingImage1;

    private View mLoadingImage2;

    private View mLoadingImage3;

    private View mLoadingImage4;

    HwColumnFrameLayout mLayoutContainer;

    /**
     * Measured height of the printing layout. The colour-stage animations use it, minus a
     * top-margin dimension, as their travel distance.
     */
    int mLayoutHeight = 0;

    /**
     * Screen y of the printing layout's bottom edge; the slide-up animation moves the layout up by
     * this plus 50 px so it leaves the screen entirely.
     */
    int mBottomToScreenTop = 0;

    private HwColumnLinearLayout mSendImageLayout;

    private HwColumnLinearLayout mPrintingDesLayout;

    private HwColumnLinearLayout mCompletedLayout;

    private HwImageView mPrinterShadow;

    private HwImageView mPrinterHigLight;

    private HnPrinterInfo mHnPrinterInfo;

    private AlertDialog mPrintFailDialog;

    /**
     * Reason of the last blocked-job failure shown. A repeat of the same reason does not reopen
     * the dialog, and completion or the sending state resets it to 0.
     */
    private int mPrintingStatusReason = 0;

    /**
     * Printer-level reason from the latest status update for the monitored printer; the print
     * button shows it in a dialog when the printer is flagged busy or in error.
     */
    private int mPrintStatusReason;

    /**
     * Set once the slide-up into the printing layout has started for the current job, so later
     * progress updates only advance the colour stages instead of replaying the slide.
     */
    private boolean mIsStartPrinting;

    private HwColumnLinearLayout mPrintingLayout;

    private HwColumnLinearLayout mBottomLayout;

    /**
     * Set when the monitored printer's status equals 3; the print button reads it before starting
     * a print.
     */
    private boolean mIsBusyOrError = false;

    /**
     * Updated only when a status update carries a nonzero battery level, so a report of 0 leaves
     * the previous value in place.
     */
    private int mBatteryLevel;

    private boolean mIsOutPaper;

    // 打印失败的原因
    private int mPrintFailReason = -1;

    // 打印成功图片张数
    private int mPrintSuccessNum = 0;

    // 打印失败图片张数
    private int mPrintFailNum = 0;

    private HwButton mPrintBtn;

    private ImagePreView mImagePreview;

    private HwImageView mImgDetail;

    private HwImageView mPrinterOutImg;

    /**
     * True from the start of the return-to-preview transition until it ends; during that time page
     * scroll callbacks leave the background position unchanged.
     */
    boolean isTransAnimating = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView; requesting
        // them after content is set throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setImmersiveStatusBar();
        setTitle(R.string.print_activity_name);
        // The key read here must match the one written in onSaveInstanceState, otherwise the
        // position falls back to 0.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt("currentPositon", 0);
        }

        setContentView(R.layout.activity_image_preview_printing);
        mLayoutContainer = findViewById(R.id.container_layout);

        mScenePreview = Scene.getSceneForLayout(mLayoutContainer, R.layout.transition_scene_preview, this);
        mScenePrint = Scene.getSceneForLayout(mLayoutContainer, R.layout.transition_scene_print, this);
        // The preview scene must be entered before initScenePreView runs, because that method
        // finds its views inside the container's current children.
        mScenePreview.enter();

        // May be null; in that case no printer is monitored, status updates are ignored, and
        // createPrintJobInfo later refuses to build a job.
        mHnPrinterInfo = PrintBleUtil.getPrinterInfo();
        mImageUris = getIntent().getParcelableArrayListExtra("uri_list", Uri.class);
        // The attributes must be loaded before initScenePreView, which passes them to the new
        // preview adapter.
        mHonorPrintAttributes = getIntent().getParcelableExtra("HonorPrintAttributes");
        // 初始化预览数据
        initScenePreView();
        // Runs after initScenePreView because it hands mImagePreviewAdapter to the background
        // view; in the other order the field would still be null.
        initActivityBackGround();

        Util.adjustCurvedScreenPadding(this, R.id.curved_padding_layout);
        // 给打印机注册状态监听
        registerPrinterStatusChangeListener();

        // imagePreView 不裁剪子 View
        ImagePreView view = mLayoutContainer.findViewById(R.id.imagePreView);
        PrintPreviewUtils.clipViewChildren(view, false);
        view.postInvalidate();
        View activityContent = findViewById(R.id.activity_content);
        // If the layout has no activity_content view, the delayed reveal and the enter animation
        // are skipped entirely.
        if (activityContent == null) {
            return;
        }
        // The content stays invisible for 450 ms and then becomes visible at the same moment the
        // enter animation starts.
        activityContent.setVisibility(View.INVISIBLE);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                activityContent.setVisibility(View.VISIBLE);
                enterAnimator();
            }
        }, 450);
    }

    /**
     * 给 item 添加水平滑出的动画
     */
    private void addSlideTransition(RecyclerView.ViewHolder vh, int layoutDirection, List<Animator> animators) {
        // A holder that is not laid out (null) adds no animator, so the slide works with fewer
        // than four neighbours near the ends of the list.
        if (vh == null) {
            return;
        }
        // Translation is fixed in pixels: START slides the item from 0 to -1000, and any other
        // gravity slides it from 0 to +1000.
        float end = 0;
        if (layoutDirection == Gravity.START) {
            end = -1000;
        } else {
            end = 1000;
        }
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(vh.itemView, "translationX", 0, end);

        animators.add(slideAnimator);
    }

    /**
     * 恢复到预览界面
     *
     * @param delayTime 延迟时间
     */
    private void backToPreviewDelay(long delayTime) {
        // The completed layout exists only after the print scene has been initialised, so calling
        // this from the preview scene does nothing.
        if (mCompletedLayout == null) {
            return;
        }
        // Posted on the completed layout's queue, so the runnable runs on the UI thread after
        // delayTime milliseconds; 0 means the next loop pass.
        mCompletedLayout.postDelayed(new NotificationActionRunnable(1, this), delayTime);
    }

    private void cancelWinkleAnimation() {
        // Acts only while a blink is running. It then puts all four indicators back to full
        // opacity, so the one caught mid-blink is not left partly faded.
        if (mWinkleAnimator != null && mWinkleAnimator.isRunning()) {
            mWinkleAnimator.cancel();
            if (mLoadingImage1 != null) {
                mLoadingImage1.setAlpha(1f);
            }
            if (mLoadingImage2 != null) {
                mLoadingImage2.setAlpha(1f);
            }
            if (mLoadingImage3 != null) {
                mLoadingImage3.setAlpha(1f);
            }
            if (mLoadingImage4 != null) {
                mLoadingImage4.setAlpha(1f);
            }
        }
    }

    /**
     * 构造打印作业数据
     *
     * @param name name
     * @param fileType 文件类型
     * @return print jobInfo
     */
    private HnPrintJobInfo createPrintJobInfo(String name, int fileType) {
        // Returns null when there is no current printer; printOnePictureInternal then stops
        // without recording or submitting anything.
        HnPrinterInfo honorPrinterInfo = PrintBleUtil.getPrinterInfo();
        if (honorPrinterInfo == null) {
            return null;
        }

        HnPrintJobInfo printJob = new HnPrintJobInfo();
        printJob.setLabel(name);
        printJob.setId(new HnPrintJobId());
        // New jobs start queued, with a fresh id, the printer's id and the current time; copies,
        // attributes and page ranges all come from mHonorPrintAttributes.
        printJob.setState(PrintJobInfo.STATE_QUEUED);
        printJob.setPrinterId(honorPrinterInfo.getId());
        printJob.setCreationTime(System.currentTimeMillis());
        printJob.setCopies(mHonorPrintAttributes.getCopies());
        printJob.setAttributes(mHonorPrintAttributes.getHnPrintAttributes());
        // The document info carries the same label as the job and the given content type; this
        // activity always passes CONTENT_TYPE_PHOTO.
        PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder(name).setContentType(fileType).build();
        printJob.setDocumentInfo(printDocumentInfo);
        printJob.setPages(mHonorPrintAttributes.getPageRanges());
        return printJob;
    }

    /**
     * Static entry that forwards a job to applyPrintJobState on the given activity.
     */
    public static void runUpdateUi(ImagePrintingActivity activity, HnPrintJobInfo job) {
        activity.applyPrintJobState(job);
    }

    private void dismissFailDialog() {
        // 关闭掉打印失败弹框
        if (mPrintFailDialog != null && mPrintFailDialog.isShowing()) {
            mPrintFailDialog.cancel();
        }
    }

    /**
     * 根据打印状态执行动画
     *
     * @param customInfo 打印进度
     */
    private void doAnimalStep(String customInfo) {
        // Custom info comes from the job on every printing-state update; empty info leaves the
        // current animation untouched.
        if (TextUtils.isEmpty(customInfo)) {
            HnLog.e(TAG, "doAnimalStep customInfo null");
            return;
        }
        // Each stage decodes print_image.jpg again, the same file savePrintImage wrote, so the
        // layers are built from exactly the image being printed.
        File file = new File(getFilesDir(), "print_image.jpg");
        if (!file.exists()) {
            HnLog.e(TAG, "doAnimalStep file not exist.");
            return;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getCanonicalPath());
            // Stage animations after the first travel mLayoutHeight minus this margin; for example
            // a 1200 px layout with a 300 px margin moves 900 px.
            int animalMarginTop = getResources().getDimensionPixelSize(R.dimen.a300_dp);
            // Markers are checked in the order startPosition, yellow, red, blue, OP, and the first
            // match wins. Info containing both "yellow" and "red" runs only the yellow stage, and
            // info with no marker changes nothing.
            if (customInfo.contains("startPosition")) {
                cancelWinkleAnimation();
                winkleLoadingImage(mLoadingImage1);
                // 初始化白纸，
                PrintingAnimationUtil.performPrintBlankAnimation(mLayoutHeight, mPrintingLayout, null, mImgDetail,
                        mPrinterShadow, mPrinterHigLight, animalMarginTop);
            } else if (customInfo.contains("yellow")) {
                cancelWinkleAnimation();
                winkleLoadingImage(mLoadingImage2);
                // Each stage blinks its own indicator and shows a progressively fuller version of
                // the image: yellow only, then yellow with red, then addGrayTone at 0.1f.
                Bitmap layerBitmap = PrintBleUtil.onlyYellowChannel(bitmap);
                PrintingAnimationUtil.performOthers(mLayoutHeight - animalMarginTop, mPrintingLayout, layerBitmap,
                        mImgDetail, mPrinterHigLight);
            } else if (customInfo.contains("red")) {
                cancelWinkleAnimation();
                winkleLoadingImage(mLoadingImage3);
                Bitmap layerBitmap = PrintBleUtil.yellowWithRedOverlay(bitmap);
                PrintingAnimationUtil.performOthers(mLayoutHeight - animalMarginTop, mPrintingLayout, layerBitmap,
                        mImgDetail, mPrinterHigLight);
            } else if (customInfo.contains("blue")) {
                cancelWinkleAnimation();
                winkleLoadingImage(mLoadingImage4);
                Bitmap layerBitmap = PrintBleUtil.addGrayTone(bitmap, 0.1f);
                PrintingAnimationUtil.performOthers(mLayoutHeight - animalMarginTop, mPrintingLayout, layerBitmap,
                        mImgDetail, mPrinterHigLight);
            } else if (customInfo.contains("OP")) {
                // The final OP stage stops the blinking without starting a new one and animates
                // the unmodified bitmap into place.
                cancelWinkleAnimation();
                // 执行最后一步动画
                PrintingAnimationUtil.performEnd(mLayoutHeight - animalMarginTop, mPrintingLayout, bitmap, mImgDetail,
                        mPrinterHigLight);
            }
        } catch (IOException e) {
            HnLog.e(TAG, "doAnimalStep: IOException");
        }
    }

    /**
     * Static entry that forwards to printOnePictureInternal on the given activity.
     */
    public static void runPrintOnePicture(ImagePrintingActivity activity) {
        activity.printOnePictureInternal();
    }

    /**
     * 进入动画，
     */

    private void enterAnimator() {
        // Both views are looked up in the container's current children, so this must run while the
        // preview scene is showing.
        ImagePreView preView = mLayoutContainer.findViewById(R.id.imagePreView);
        View bottomView = mLayoutContainer.findViewById(R.id.layout_bottom_btn);
        // Fades the bottom buttons from 0 to 1 over 350 ms in step with the preview's own enter
        // animator; the start and end listeners pin alpha at exactly 0 and 1.
        ValueAnimator alphaAnim = ValueAnimator.ofFloat(0, 1);
        alphaAnim.setDuration(350);
        alphaAnim.setInterpolator(new FastOutSlowInInterpolator());
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                bottomView.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bottomView.setAlpha(1);
            }
        });
        // 添加更新监听器
        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // 获取当前动画值并应用到View的alpha属性
                float alpha = (float) animation.getAnimatedValue();
                bottomView.setAlpha(alpha);
            }
        });

        alphaAnim.start();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnim, preView.enterAnimator());
        animatorSet.start();
    }

    /**
     * Static entry that forwards to backToPreviewInternal on the given activity.
     */
    public static void runBackToPreview(ImagePrintingActivity activity) {
        activity.backToPreviewInternal();
    }

    /**
     * 根据 uri 获取 bitmap，需要给bitmap做旋转缩放
     *
     * @param imageUri image uri
     * @return bitmap
     */
    @Nullable
    private Bitmap getBitmapByUri(Uri imageUri) {
        // The media size in mils is used directly as the pixel size of the rendered page; a 4000
        // by 6000 mil page gives a 4000 by 6000 px bitmap.
        int imageWidth = mHonorPrintAttributes.getHnPrintAttributes().getMediaSize().getWidthMils();
        int imageHeight = mHonorPrintAttributes.getHnPrintAttributes().getMediaSize().getHeightMils();

        Bitmap bitmap = null;
        try {
            // The cache signature is a hash of the URI's image, so Glide does not reuse a cached
            // bitmap for changed content. get() blocks until loading finishes, so this must not
            // run on the main thread.
            int signature = Util.getImageUriHashCode(imageUri, this);
            bitmap = Glide.with(this)
                    .asBitmap()
                    .signature(new ObjectKey(signature))
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .load(imageUri)
                    .submit(imageWidth, imageHeight)
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            HnLog.e(TAG, "savePrintImage: " + e.getMessage());
        }
        // A failed or interrupted load is logged and yields null, which makes savePrintImage
        // report failure.
        if (bitmap == null) {
            return null;
        }

        // The matrix from the filling mode maps the source bitmap onto the page area. Parts of the
        // page it leaves uncovered keep the white fill drawn below.
        Matrix matrix = PrintPreviewUtils.getMatrix(mHonorPrintAttributes.getFillingMode(),
                imageWidth, imageHeight, bitmap);

        Bitmap newBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(newBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, matrix, null);
        // Landscape pages are rotated so the saved file is always portrait; a 6000 by 4000 px
        // render becomes 4000 by 6000.
        if (imageWidth > imageHeight) {
            newBitmap = PrintPreviewUtils.rotateBitmap90(newBitmap);
        }
        return newBitmap;
    }

    /**
     * 根据uri获取文件名
     *
     * @param uri uri
     * @return 文件名
     */
    private String getFileNameByUri(Uri uri) {
        // Names are tried in order: the URI's real file name, the "print_file_name" extra, the SMS
        // image name for SMS URIs, and finally the activity title string.
        String fileName = Util.getFileRealNameFromUri(this, uri);
        if (TextUtils.isEmpty(fileName)) {
            fileName = getIntent().getStringExtra("print_file_name");
        }

        if (TextUtils.isEmpty(fileName)) {
            if (Util.isUriFromSms(uri)) {
                // 短信中的图片要获取到 name 需要特殊方法
                fileName = Util.getSmsMessageImageName(this, uri);
            }
            // 如果还取不到名称，用默认名称
            if (TextUtils.isEmpty(fileName)) {
                fileName = getString(R.string.print_activity_name);
            }
        }

        return fileName;
    }

    /**
     * Static entry that forwards to startTransition on the given activity.
     */
    public static void runStartTransition(ImagePrintingActivity activity) {
        activity.startTransition();
    }

    private void initActivityBackGround() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Without a ViewGroup decor view no background is added, and mBackgroundView stays null;
        // the page callback checks for that.
        if (!(decorView instanceof ViewGroup)) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without attaching and then inserted at index 0, so the background sits beneath
        // the window content.
        View backGroundView = inflater.inflate(R.layout.activity_image_background, (ViewGroup) decorView, false);
        mBackgroundView = backGroundView.findViewById(R.id.img_background);
        mBackgroundView.setImagePreviewAdapter(mImagePreviewAdapter);
        ((ViewGroup) decorView).addView(backGroundView, 0);
    }

    private void initScenePreView() {
        // Called from onCreate and again when the preview scene is re-entered. Each call rebinds
        // these fields to the new views and builds a new adapter and page callback.
        mPrintBtn = mLayoutContainer.findViewById(R.id.btn_print);
        mImagePreview = mLayoutContainer.findViewById(R.id.imagePreView);
        mBottomLayout = mLayoutContainer.findViewById(R.id.layout_bottom_btn);

        updatePreviewRecycle(mImageUris);
        mPrintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the printer is flagged busy or in error with a nonzero reason, a status
                // dialog is shown instead of printing. With reason 0 the print goes ahead even
                // though the flag is set.
                if (mIsBusyOrError) {
                    if (mPrintStatusReason != 0) {
                        showPrintFailDialog(mPrintStatusReason, true);
                        return;
                    }
                }

                // 查看打印的大图, 先执行第一步动画
                RecyclerView recyclerView = mImagePreview.getRecyclerView();
                if (recyclerView == null) {
                    return;
                }
                // 只给 mCurrentPosition + 1 对应的 item 设置共享元素名称，其余清空
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(mCurrentPosition + 1);
                List<ImagePreviewAdapter.ViewHolder> viewHolders = getAllVisibleViewHolders(recyclerView);
                for (ImagePreviewAdapter.ViewHolder vh : viewHolders) {
                    if (viewHolder == vh) {
                        vh.mImageView.setTransitionName("PRINTING_IMAGE");
                        vh.itemView.setTransitionName("PRINTING_IMAGE_ITEM");
                    } else {
                        vh.mImageView.setTransitionName("");
                        vh.itemView.setTransitionName("");
                    }
                }

                // Queues the save of the image at the current page on the background executor.
                showDetailView(mCurrentPosition);
            }
        });
    }

    private void initScenePrintView() {
        // Called at the start of the transition to the print scene, once its views are the
        // container's children; until then these fields are null.
        mLoadingImage1 = mLayoutContainer.findViewById(R.id.loading_image1);
        mLoadingImage2 = mLayoutContainer.findViewById(R.id.loading_image2);
        mLoadingImage3 = mLayoutContainer.findViewById(R.id.loading_image3);
        mLoadingImage4 = mLayoutContainer.findViewById(R.id.loading_image4);
        mPrinterHigLight = mLayoutContainer.findViewById(R.id.printer_high_light);
        mPrinterShadow = mLayoutContainer.findViewById(R.id.printer_shadow);
        mImgDetail = mLayoutContainer.findViewById(R.id.img_detail);
        mPrintingLayout = mLayoutContainer.findViewById(R.id.layout_printing);

        mSendImageLayout = mLayoutContainer.findViewById(R.id.layout_send_image);
        mPrintingDesLayout = mLayoutContainer.findViewById(R.id.layout_printing_des_layout);

        mCompletedLayout = mLayoutContainer.findViewById(R.id.layout_completed);
        mPrinterOutImg = mLayoutContainer.findViewById(R.id.printer_out_img);
        PrintPreviewUtils.clipViewChildren(mPrinterOutImg, false);
    }

    /**
     * Static entry that forwards to measurePrintingLayout on the given activity.
     */
    public static void runRecordPrintingLayoutBounds(ImagePrintingActivity activity) {
        activity.measurePrintingLayout();
    }

    /**
     * Static entry that forwards to showDetailViewInternal on the given activity.
     */
    public static void runShowDetailView(ImagePrintingActivity activity, int stringId) {
        activity.showDetailViewInternal(stringId);
    }

    private void updateBackToPreviewAlpha(ValueAnimator animation) {
        // Fades all print-scene views by the same value, from 1 down to 0 in
        // backToPreviewInternal.
        float alpha = (float) animation.getAnimatedValue();
        // 应用alpha值到背景和内容视图
        mCompletedLayout.setAlpha(alpha);
        mPrinterHigLight.setAlpha(alpha);
        mPrinterShadow.setAlpha(alpha);
        mPrinterOutImg.setAlpha(alpha);
        mPrintingLayout.setAlpha(alpha);
    }

    private void backToPreviewInternal() {
        // Returning runs in two phases. First the print views fade out over 300 ms. When that fade
        // ends, a 350 ms scene change to the preview runs, and after it the whole container fades
        // back in over 500 ms.
        TransitionSet transitionSet = new TransitionSet()
                .addTransition(new ChangeBounds())
                .addTransition(new ChangeImageTransform())
                .setDuration(350);
        transitionSet.addListener(new Transition.TransitionListener() {
            private void updateLayoutAlpha(ValueAnimator animation) {
                // 获取当前动画值并应用到View的alpha属性
                float alpha = (float) animation.getAnimatedValue();
                mLayoutContainer.setAlpha(alpha);
            }

            @Override
            public void onTransitionStart(Transition transition) {
                // The container is hidden and the preview views are rebound at the start of the
                // scene change, so the rebuilt preview appears only through the later fade-in.
                mLayoutContainer.setAlpha(0.0f);
                isTransAnimating = true;
                initScenePreView();
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // If no preview view was found, the method returns before clearing
                // isTransAnimating or fading the container in.
                if (mImagePreview == null) {
                    return;
                }
                isTransAnimating = false;
                ValueAnimator alphaAnim = ValueAnimator.ofFloat(0, 1);
                alphaAnim.setDuration(500);
                alphaAnim.addUpdateListener(animation -> updateLayoutAlpha(animation));
                alphaAnim.start();
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });

        ValueAnimator alphaAnim = ValueAnimator.ofFloat(1, 0);
        alphaAnim.setDuration(300);
        alphaAnim.addUpdateListener(animation -> updateBackToPreviewAlpha(animation));
        alphaAnim.setInterpolator(new FastOutSlowInInterpolator());
        alphaAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // The scene change starts only after the fade-out has finished, so the print views
                // are already invisible when they are replaced.
                TransitionManager.go(mScenePreview, transitionSet);
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
            }
        });

        alphaAnim.start();
    }

    private void printOnePictureInternal() {
        // 开始发送打印作业
        ArrayList<Uri> printFileUris = new ArrayList<>();
        // The label comes from the image at mCurrentPosition; the file actually sent is the
        // rendered print_image.jpg, not that URI.
        String fileName = getFileNameByUri(mImageUris.get(mCurrentPosition));
        // With no current printer, nothing is recorded and no job is submitted.
        mHnPrintJobInfo = createPrintJobInfo(fileName, PrintDocumentInfo.CONTENT_TYPE_PHOTO);
        if (mHnPrintJobInfo == null) {
            return;
        }
        // The report record is created before submission and given the start time, one page and
        // the file name.
        PrintJobRecord.addNewPrintJobRecord(mHnPrintJobInfo, mHnPrinterInfo.getName(), mHnPrinterInfo.getPrinterType());
        PrintJobRecord.setOriginalFileType(mHnPrintJobInfo.getId(), fileName);
        PrintJobRecord.setPageNum(mHnPrintJobInfo.getId(), 1);
        PrintJobRecord.setStartTime(mHnPrintJobInfo.getId(), System.currentTimeMillis());

        File file = new File(getFilesDir(), "print_image.jpg");
        printFileUris.add(Uri.fromFile(file));
        mHnPrintJobInfo.setPrintFileUris(printFileUris);
        // Fixed file-type and printer-type values are set right before the job goes to the print
        // manager.
        mHnPrintJobInfo.setPrintFileType(1);
        mHnPrintJobInfo.setPrinterType(5);
        getHnPrintManager().startPrintJob(mHnPrintJobInfo);
    }

    /**
     * stringId is used as an index into mImageUris. If the image can't be rendered or saved, the
     * UI switch is not posted.
     */
    private void showDetailViewInternal(int stringId) {
        // 保存为 bitmap
        if (!savePrintImage(mImageUris.get(stringId))) {
            return;
        }
        runOnUiThread(new ImagePrintingActionRunnable(1, this));
    }

    /**
     * Only job-failure dialogs send the user back to the preview immediately; printer-status
     * dialogs from the print button just close.
     */
    private void onPrintFailDialogPositive(boolean isPrintStatus, DialogInterface dialog, int which) {
        if (!isPrintStatus) {
            backToPreviewDelay(0);
        }
    }

    private void measurePrintingLayout() {
        // Must run after layout; the location is taken from the screen. For a layout whose top is
        // at y 400 with height 800, the bottom is 1200.
        mLayoutHeight = mPrintingLayout.getMeasuredHeight();
        int arr[] = new int[2];
        mPrintingLayout.getLocationOnScreen(arr);
        int toTop = arr[1];
        mBottomToScreenTop = toTop + mPrintingLayout.getHeight();
    }

    private void updateSlideAnimation(View view, ValueAnimator animation) {
        // The value falls from 1 to 0 with the bottom buttons. The sending layout mirrors it only
        // while it is at least 0.2, so the sending layout rises to about 0.8 and then stays there.
        float newAlpha = (float) animation.getAnimatedValue();
        mBottomLayout.setAlpha(newAlpha);

        // 更新指示栏的透明度
        if (mImagePreview.getPageIndicator() != null) {
            mImagePreview.getPageIndicator().setAlpha(newAlpha);
        }
        if (newAlpha >= 0.2f) {
            view.setAlpha(1 - newAlpha);
        }
    }

    private void updateCompletedAlpha(ValueAnimator animation) {
        // The value runs from 1 to 0, so the printing description fades out while the completed
        // layout fades in.
        float newAlpha = (float) animation.getAnimatedValue();
        mPrintingDesLayout.setAlpha(newAlpha);
        mCompletedLayout.setAlpha(1 - newAlpha);
    }

    private void applyPrintJobState(HnPrintJobInfo printJob) {
        // Each notification is applied by state. Every branch except COMPLETED clears
        // mIsStartPrinting, and COMPLETED clears it too once it runs.
        int state = printJob.getState();
        int printStatusReason = printJob.getReason();
        HnLog.i(TAG, "updateUi state=" + state + ", reason=" + printStatusReason);
        switch (state) {
            case PrintJobInfo.STATE_FAILED:
                // 打印失败
                if (mPrintingStatusReason != 107) {
                    if (getHnPrintManager() != null) {
                        // 删除打印数据
                        getHnPrintManager().deletePrintJobInfo(printJob.getId());
                    }
                    mIsStartPrinting = false;
                    cancelWinkleAnimation();
                    showPrintFailDialog(printStatusReason, false);
                }
                break;
            case PrintJobInfo.STATE_COMPLETED:
                // 文档全部打印完成
                // 切换到打印完成布局
                mSendImageLayout.setVisibility(View.GONE);
                mPrintingDesLayout.setVisibility(View.VISIBLE);
                mCompletedLayout.setAlpha(0);
                mCompletedLayout.setVisibility(View.VISIBLE);

                mIsStartPrinting = false;
                mPrintingStatusReason = 0;
                cancelWinkleAnimation();

                ValueAnimator alphaAnim = ValueAnimator.ofFloat(1, 0);
                alphaAnim.setDuration(300);
                alphaAnim.setInterpolator(new FastOutSlowInInterpolator());
                alphaAnim.addUpdateListener(animation -> updateCompletedAlpha(animation));
                alphaAnim.start();
                mPrintSuccessNum++;
                // 延后3秒回到预览界面
                backToPreviewDelay(3000);
                break;
            case PrintJobInfo.STATE_BLOCKED:
                // 等待发送或出错
                String status = printJob.getStatus();
                mIsStartPrinting = false;
                // Matches the status text against the localized waiting_to_send string, so the
                // status must be produced with the same resources.
                if (TextUtils.equals(status, getString(R.string.waiting_to_send))) {
                    mSendImageLayout.setVisibility(View.VISIBLE);
                    mPrintingDesLayout.setVisibility(View.GONE);
                    mCompletedLayout.setVisibility(View.GONE);
                    break;
                }
                // A positive reason different from the one stored records it, deletes the job data
                // and shows the dialog. Repeats of the same reason show nothing, so each reason
                // opens at most one dialog.
                if (printStatusReason > 0) {
                    if (mPrintingStatusReason != printStatusReason) {
                        mPrintingStatusReason = printStatusReason;
                        if (getHnPrintManager() != null) {
                            // 删除打印数据
                            getHnPrintManager().deletePrintJobInfo(printJob.getId());
                        }
                        mIsStartPrinting = false;
                        cancelWinkleAnimation();
                        showPrintFailDialog(mPrintingStatusReason, false);
                    }
                }
                break;
            case PrintJobInfo.STATE_CREATED:
            case PrintJobInfo.STATE_STARTED:
                // 正在打印
                int totalPage = printJob.getTotalPages();
                int totalCopy = printJob.getTotalCopies();
                int printedPage = printJob.getCurrentPage();
                int printedCopy = printJob.getCurrentCopy();
                // If any progress counter is -1, the sending layout stays up and the animation
                // state is cleared, so the slide-up runs once real progress arrives.
                if (totalCopy == -1 || totalPage == -1 || printedPage == -1 || printedCopy == -1) {
                    // 切换到正在发送布局
                    mSendImageLayout.setVisibility(View.VISIBLE);
                    mPrintingDesLayout.setVisibility(View.GONE);
                    mCompletedLayout.setVisibility(View.GONE);
                    mIsStartPrinting = false;
                    mPrintingStatusReason = 0;
                    break;
                }
                HnLog.i(TAG, "printing customInfo:" + printJob.getCustomInfo());
                // 根据此状态，直接显示打印进度
                doAnimalStep(printJob.getCustomInfo());
                if (mIsStartPrinting) {
                    break;
                }

                // Moves the layout up by its bottom edge plus 50 px; with a bottom edge at 1200 it
                // ends at -1250, fully above the screen.
                ObjectAnimator slideUp = ObjectAnimator.ofFloat(mPrintingLayout, "translationY", 0, -mBottomToScreenTop - 50);
                slideUp.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull Animator animation) {
                        // Child clipping is off during the slide and back on afterwards; the end
                        // handler also restores the layout's alpha, which the fade-out took to 0.
                        PrintPreviewUtils.clipViewChildren(mImgDetail, false);
                    }

                    @Override
                    public void onAnimationEnd(@NonNull Animator animation) {
                        PrintPreviewUtils.clipViewChildren(mImgDetail, true);
                        PrintPreviewUtils.clipViewChildren(mPrinterOutImg, false);
                        mPrintingLayout.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationCancel(@NonNull Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(@NonNull Animator animation) {
                    }
                });

                // One-element array because the listener, an anonymous class, cannot assign a
                // local; it makes the inner fade start only once.
                final boolean[] isBottomButtonsAnimationStarted = {false};

                slideUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    private void updateBottomAlpha(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        mSendImageLayout.setAlpha(alpha);
                        mPrintingDesLayout.setVisibility(View.VISIBLE);
                        mPrinterOutImg.setVisibility(View.VISIBLE);
                        mPrintingDesLayout.setAlpha((1 - alpha));
                        mPrinterOutImg.setAlpha((1 - alpha));
                    }

                    @Override
                    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                        float animatedFraction = animation.getAnimatedFraction();

                        // Once 70% of the 500 ms slide has passed (350 ms), a 250 ms fade swaps
                        // the sending layout for the printing description and the printer output
                        // image.
                        if (animatedFraction >= 0.7f && !isBottomButtonsAnimationStarted[0]) {
                            // 提前显示打印中布局
                            PrintPreviewUtils.clipViewChildren(mPrinterOutImg, false);
                            ValueAnimator alphaAnim = ValueAnimator.ofFloat(1, 0);
                            alphaAnim.setDuration(250);
                            alphaAnim.setInterpolator(new FastOutSlowInInterpolator());
                            alphaAnim.addUpdateListener(innerAnimation -> updateBottomAlpha(innerAnimation));
                            alphaAnim.start();
                            isBottomButtonsAnimationStarted[0] = true;
                        }
                    }
                });
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mPrintingLayout, "alpha", 1.0f, 0.0f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(slideUp, fadeOut);
                animatorSet.setDuration(500);
                animatorSet.setInterpolator(new FastOutSlowInInterpolator());
                animatorSet.start();
                mIsStartPrinting = true;
                break;
            default:
                // 其他状态：隐藏发送、打印中和完成布局
                mIsStartPrinting = false;
                cancelWinkleAnimation();
                mSendImageLayout.setVisibility(View.GONE);
                mPrintingDesLayout.setVisibility(View.GONE);
                mCompletedLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void printOnePicture() {
        // The transition can end after onDestroy has shut the executor down.
        if (singleThreadExecutor.isShutdown()) {
            return;
        }
        // Job building and submission are queued behind any pending image save on the same single
        // thread.
        singleThreadExecutor.execute(new TargetDispatchRunnable(8, this));
    }

    private void registerPrinterStatusChangeListener() {
        HnLog.i(TAG, "registerPrinterStatusChangeListener");
        // Status listening and printer monitoring need the print manager, and job listening needs
        // the job manager. Each is skipped if its manager is null, and
        // unregisterPrinterStatusChangeListener undoes each one.
        if (getHnPrintManager() != null) {
            getHnPrintManager().registerStatusChangeListener(this);
            if (mHnPrinterInfo != null) {
                getHnPrintManager().addMonitoringPrinter(mHnPrinterInfo.getId());
            }
        }
        if (getPrintJobManager() != null) {
            getPrintJobManager().registerPrintJobStateChangeListener(this);
        }
    }

    private boolean saveBitmapToFile(Bitmap bitmap) {
        // Any previous print_image.jpg is deleted first, so the file always holds only the latest
        // render.
        File file = new File(getFilesDir(), "print_image.jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // The bitmap is written as JPEG at quality 100, and the try-with-resources block
                // closes the stream before the bitmap is recycled.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            }
            // Recycled only after a successful write, so callers must not use the bitmap after a
            // true result; on IOException it is left alive and false is returned.
            bitmap.recycle();
            return true;
        } catch (IOException e) {
            HnLog.e(TAG, "saveBitmapToFile: " + e.getMessage());
            return false;
        }
    }

    private boolean savePrintImage(Uri imageUri) {
        // Renders and saves in one step; false covers both a failed load and a failed write.
        Bitmap bitmap = getBitmapByUri(imageUri);
        if (bitmap == null) {
            HnLog.e(TAG, "save print image fail.");
            return false;
        }
        return saveBitmapToFile(bitmap);
    }

    private void setImmersiveStatusBar() {
        // The window draws behind the system bars; the insets listener below then gives the bar
        // sizes back as padding on the content view only.
        getWindow().setDecorFitsSystemWindows(false);
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        getWindow().setAttributes(attrs);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // 设置本窗在系统导航栏区域不绘制系统背景
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // 当DecorView的padding发生变化时，自行处理子View的显示
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            @NonNull
            public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
                // 获取系统栏（状态栏和导航栏）的Insets信息
                Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars());
                // 如果DecorView的padding不为0时，需要自行处理为0，避免挤压，后续自行处理padding
                v.setPadding(0, 0, 0, 0);
                View content = v.findViewById(android.R.id.content);
                // 把系统栏的 insets 设置给 content
                if(content != null) {
                    // Content gets padding equal to the system bar insets, so views stay clear of
                    // the bars while the background can extend under them.
                    content.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
                }
                // Returning CONSUMED stops child views from applying the same insets again.
                return WindowInsets.CONSUMED;
            }
        });
    }

    private void showDetailView(int stringId) {
        // Queued on the single-thread executor with the page index; the work runs off the UI
        // thread.
        singleThreadExecutor.execute(new DetailViewTask(this, stringId, 3));
    }

    private void showPrintFailDialog(int printStatusReason, boolean isPrintStatus) {
        // Any dialog already showing is closed first, so at most one failure dialog is open.
        dismissFailDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.print_fail);
        String content = PrintBleUtil.getFailContent(this, printStatusReason);
        builder.setTitle(title);
        builder.setMessage(content);
        // Not cancelable, so only the OK button closes it and runs onPrintFailDialogPositive.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.print_ok), (dialog, which) -> {
            onPrintFailDialogPositive(isPrintStatus, dialog, which);
        });
        mPrintFailDialog = builder.create();
        // Skipped while the activity is finishing, to avoid showing a dialog on a window that is
        // going away.
        if (!isFinishing() && !mPrintFailDialog.isShowing()) {
            mPrintFailDialog.show();
        }
        // A reason is reported only when it differs from the previous one; the -1 start value
        // means the first failure is always reported. The fail count rises on every call.
        if (mPrintFailReason != printStatusReason) {
            HonorPrintReportData.reportPrintFail(HonorPrintApplication.getMode(),
                    String.valueOf(printStatusReason));
        }
        mPrintFailReason = printStatusReason;
        mPrintFailNum++;
    }

    // 显示要打印的图片
    private void showPrintingImage() {
        // mImgDetail is null until the print scene has been initialised, and then nothing is shown
        // or posted.
        if (mImgDetail == null) {
            return;
        }
        File file = new File(getFilesDir(), "print_image.jpg");
        if (!file.exists()) {
            HnLog.e(TAG, "print image not exists.");
            return;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getCanonicalPath());
            mImgDetail.setImageBitmap(bitmap);
        } catch (IOException e) {
            HnLog.e(TAG, "startTransition: IOException");
        }

        // The follow-up is posted to the printing layout's queue instead of running inline.
        mPrintingLayout.post(new ImagePrintingActionRunnable(0, this));
    }

    private AnimatorSet slideToPreview() {
        // Returns null when no slide is possible, and startTransition then goes straight to the
        // print scene.
        if (mCurrentPosition < 0 || mImagePreview == null || mImagePreview.getRecyclerView() == null) {
            return null;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        RecyclerView recyclerView = mImagePreview.getRecyclerView();
        // Holders at positions -1, 0, +2 and +3 slide out; the one at +1, which carries the shared
        // transition names, stays in place for the scene transition.
        RecyclerView.ViewHolder leftHolder = recyclerView.findViewHolderForAdapterPosition(mCurrentPosition - 1);
        RecyclerView.ViewHolder currentHolder = recyclerView.findViewHolderForAdapterPosition(mCurrentPosition);
        RecyclerView.ViewHolder rightHolder = recyclerView.findViewHolderForAdapterPosition(mCurrentPosition + 2);
        RecyclerView.ViewHolder nextHolder = recyclerView.findViewHolderForAdapterPosition(mCurrentPosition + 3);
        List<Animator> animators = new ArrayList<>();
        // In right-to-left layouts the directions swap, so items to the visual left always leave
        // toward the left.
        int outLeft = Util.isRtl() ? Gravity.END : Gravity.START;
        int outRight = Util.isRtl() ? Gravity.START : Gravity.END;
        addSlideTransition(leftHolder, outLeft, animators);
        addSlideTransition(currentHolder, outLeft, animators);
        addSlideTransition(rightHolder, outRight, animators);
        addSlideTransition(nextHolder, outRight, animators);

        // The sending layout is made visible at alpha 0 and faded in by updateSlideAnimation while
        // the bottom buttons fade out.
        View tvSendImageLayout = mLayoutContainer.findViewById(R.id.layout_send_image);
        tvSendImageLayout.setAlpha(0.0f);
        tvSendImageLayout.setVisibility(View.VISIBLE);

        ValueAnimator alphaAnim = ObjectAnimator.ofFloat(mBottomLayout, "alpha", 1, 0);
        alphaAnim.addUpdateListener(animation -> updateSlideAnimation(tvSendImageLayout, animation));
        animators.add(alphaAnim);
        animatorSet.playTogether(animators);
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
        return animatorSet;
    }

    private void startTransition() {
        AnimatorSet animatorSet = slideToPreview();
        // The slide lasts 350 ms, and its end starts the scene transition to printing.
        if (animatorSet != null) {
            animatorSet.setDuration(350);
            animatorSet.start();
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    startTransitionToPrinting();
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {
                }
            });
        } else {
            startTransitionToPrinting();
        }
    }

    private void startTransitionToPrinting() {
        // 创建 TransitionSet
        TransitionSet transitionSet = new TransitionSet();
        // ChangeBounds 用于处理 View 的位置和大小变化
        transitionSet.addTransition(new ChangeBounds());
        // ChangeTransform 用于处理旋转和缩放
        transitionSet.addTransition(new ChangeTransform());
        transitionSet.addTransition(new ChangeImageTransform());
        // All three transitions run at once over 500 ms.
        transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
        // 设置动画持续时间
        transitionSet.setDuration(500);
        transitionSet.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // 初始化打印页面
                initScenePrintView();
                // 显示打印的图片
                showPrintingImage();
                // The slide-up flag is cleared for the new job, and the status layouts start in
                // the sending state.
                mIsStartPrinting = false;
                // 初始状态是 发送图片队列
                mSendImageLayout.setVisibility(View.VISIBLE);
                mPrintingDesLayout.setVisibility(View.GONE);
                mCompletedLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // 发送打印作业
                printOnePicture();
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
        // Entering the print scene replaces the container's children, which is why the start
        // listener looks the print views up again.
        TransitionManager.go(mScenePrint, transitionSet);
    }

    private void unregisterPrinterStatusChangeListener() {
        HnLog.i(TAG, "unregisterPrinterStatusChangeListener");
        // Undoes registerPrinterStatusChangeListener, removing printer monitoring before the
        // status listener.
        if (getHnPrintManager() != null) {
            if (mHnPrinterInfo != null) {
                getHnPrintManager().deleteMonitoringPrinter(mHnPrinterInfo.getId());
            }
            getHnPrintManager().unRegisterStatusChangeListener(this);
        }
        if (getPrintJobManager() != null) {
            getPrintJobManager().unregisterPrintJobStateChangeListener(this);
        }
    }

    private void updatePreviewRecycle(ArrayList<Uri> mImageUris) {
        // The parameter shadows the field of the same name; a new adapter is built on every call.
        mImagePreviewAdapter = new ImagePreviewAdapter(mImageUris, mHonorPrintAttributes);
        mImagePreview.setAdapter(mImagePreviewAdapter);
        mImagePreview.scrollToPosition(mCurrentPosition);
        mImagePreview.setPageChangeCallback(new ImageViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mBackgroundView != null) {
                    // 转场动画进行中不更新背景位置
                    if (!isTransAnimating) {
                        // The background follows the fractional page; halfway from page 1 to page
                        // 2 it is set to 1.5.
                        mBackgroundView.setPosition(position + positionOffset);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
            }
        });
    }

    private void updateUi(HnPrintJobInfo printJob) {
        // runOnUiThread runs the runnable inline on the UI thread, or posts it there from any
        // other thread.
        runOnUiThread(new ParcelDispatchRunnable(this, printJob, 2));
    }

    private void winkleLoadingImage(View aniImage) {
        if (aniImage == null) {
            return;
        }

        // Cancels the previous blink but does not reset that view's alpha; the callers run
        // cancelWinkleAnimation first for that.
        if (mWinkleAnimator != null && mWinkleAnimator.isRunning()) {
            mWinkleAnimator.cancel();
        }

        // 从0到1再到0闪烁，200ms
        mWinkleAnimator = ValueAnimator.ofFloat(0, 1);
        mWinkleAnimator.setDuration(200);
        mWinkleAnimator.setRepeatCount(Animation.INFINITE);
        mWinkleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mWinkleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                if (aniImage != null) {
                    aniImage.setAlpha(alpha);
                }
            }
        });
        mWinkleAnimator.start();
    }

    List<ImagePreviewAdapter.ViewHolder> getAllVisibleViewHolders(RecyclerView recyclerView) {
        List<ImagePreviewAdapter.ViewHolder> viewHolders = new ArrayList<>();
        // Walks only the children currently attached to the recycler; each is cast, so every child
        // must come from ImagePreviewAdapter.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View childView = recyclerView.getChildAt(i);
            ImagePreviewAdapter.ViewHolder holder =
                    (ImagePreviewAdapter.ViewHolder) recyclerView.getChildViewHolder(childView);
            viewHolders.add(holder);
        }

        return viewHolders;
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed and the dialog is dismissed, then the executor is shut down, which
        // rejects new work but lets queued tasks finish. The success and failure counts are then
        // reported.
        super.onDestroy();
        unregisterPrinterStatusChangeListener();
        dismissFailDialog();
        singleThreadExecutor.shutdown();
        HonorPrintReportData.reportPrintData(HonorPrintApplication.getMode(),
                HonorPrintApplication.getEnterType(), mPrintSuccessNum, mPrintFailNum);
    }

    @Override
    public void onPrintJobStateChanged(HnPrintJobId jobId) {
        // 获取打印服务发送的通知
        if (mHnPrintJobInfo == null || mHnPrintJobInfo.getId() != jobId) {
            return;
        }

        // Takes the manager's current copy of the job; if none matches, the earlier copy is used.
        for (HnPrintJobInfo printJob : getPrintJobManager().getPrintJobInfos()) {
            // 找到当前activity的任务
            if (Objects.equals(printJob.getId(), jobId)) {
                HnLog.e(TAG, "onPrintJobStateChanged: " + printJob.toString());
                mHnPrintJobInfo = printJob;
                break;
            }
        }
        // No UI update until the print scene has been initialised.
        if (mPrintingLayout == null) {
            HnLog.e(TAG, "onPrintJobStateChanged mPrintingLayout is null");
            return;
        }
        updateUi(mHnPrintJobInfo);
    }

    @Override
    public void onPrinterStatusUpdate(HnPrinterStatus hnPrinterStatus) {
        if (mHnPrinterInfo == null || hnPrinterStatus == null) {
            return;
        }
        // Only updates for the monitored printer change the cached status used by the print
        // button.
        if (Objects.equals(mHnPrinterInfo.getId(), hnPrinterStatus.getId())) {
            HnLog.i(TAG, "onPrinterStatusUpdate status:" + hnPrinterStatus);
            mPrintStatusReason = hnPrinterStatus.getPrintStatusReason();
            if (hnPrinterStatus.getBatteryLevel() != 0) {
                mBatteryLevel = hnPrinterStatus.getBatteryLevel();
            }
            mIsOutPaper = hnPrinterStatus.isOutOfPaper();
            mIsBusyOrError = hnPrinterStatus.getStatus() == 3;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key must match the one read in onCreate.
        bundle.putInt("currentPositon", mCurrentPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
