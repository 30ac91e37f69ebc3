/*
 * Captures the screen as a Bitmap through platform classes and methods reached by reflection, with
 * three separate entry points: a SurfaceControl display capture built from capture arguments, the
 * static SurfaceControl.screenshot(int, int), and a screenshot helper class loaded by name.
 * findMethod is the shared lookup they all use. Each capture step logs whether it produced a
 * non-null value, and reflection failures are printed and turned into a null result rather than
 * thrown, so callers must expect null. createScreenRect supplies the full-screen bounds passed to
 * the helper class.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.log.LogConfig;

public final class ScreenshotUtils {

    /**
     * 获取指定类中指定名称及参数列表的方法对象，先查找公共方法，再查找本类声明的方法。
     *
     * @param clazz          类
     * @param methodName     方法名称
     * @param parameterTypes 参数列表，如果被调用方法参数中有基本类型，需要使用TYPE
     */
    @Nullable
    public static Method findMethod(@Nullable Class<?> clazz, @Nullable String methodName, @Nullable Class<?>... parameterTypes) {
        // A null class, for example from a failed Class.forName, yields null. This lets callers
        // chain lookups without checking the class themselves.
        if (clazz == null) {
            return null;
        }
        // A name match in the public methods, inherited ones included, only triggers an exact
        // lookup by parameter types. Primitive parameters must therefore be given as int.class and
        // the like. When that lookup throws, the loop keeps scanning and repeats the same lookup
        // for each further overload with that name.
        for (final Method item : clazz.getMethods()) {
            if (!TextUtils.equals(item.getName(), methodName)) {
                continue;
            }
            try {
                final Method method = clazz.getMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        // Declared methods cover this class's own non-public methods, but not inherited ones;
        // setAccessible lets a private match be invoked.
        for (final Method item : clazz.getDeclaredMethods()) {
            if (!TextUtils.equals(item.getName(), methodName)) {
                continue;
            }
            try {
                final Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        // Reached when no method has the name, or when no overload has exactly the requested
        // parameter types.
        return null;
    }

    public static Bitmap captureSurfaceDisplay(int width, int height) {
        Class<?> surfaceControlClass = null;
        try {
            // If the class is missing, surfaceControlClass stays null and every findMethod below
            // returns null, so the method ends at the displayToken check.
            surfaceControlClass = Class.forName("android.view.SurfaceControl");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        LogConfig.Logger.info("screen", new StringBuilder("screenshotQ, cls:").append(surfaceControlClass != null).toString());

        // Defaults to 0 when the ids cannot be read, are not a long[], or are empty; otherwise the
        // first physical display id is used.
        long displayId = 0;
        long[] displayIds;
        Method getPhysicalDisplayIdsMethod = ScreenshotUtils.findMethod(surfaceControlClass, "getPhysicalDisplayIds");
        Object ids = null;
        if (getPhysicalDisplayIdsMethod != null) {
            try {
                // These SurfaceControl methods are static, so they are invoked with a null
                // receiver.
                ids = getPhysicalDisplayIdsMethod.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        if ((ids instanceof long[]) && (displayIds = (long[]) ids).length > 0) {
            displayId = displayIds[0];
        }

        Method getPhysicalDisplayTokenMethod = ScreenshotUtils.findMethod(surfaceControlClass, "getPhysicalDisplayToken", long.class);
        Object physicalDisplayToken = null;
        if (getPhysicalDisplayTokenMethod != null) {
            try {
                physicalDisplayToken = getPhysicalDisplayTokenMethod.invoke(null, displayId);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // The token is tried in order: getPhysicalDisplayToken for displayId, then createDisplay,
        // then getInternalDisplayToken. Each later source is used only while the token is still
        // null.
        IBinder displayToken = (physicalDisplayToken instanceof IBinder) ? (IBinder) physicalDisplayToken : null;
        LogConfig.Logger.info("screen", new StringBuilder("getDisplayToken, getPhysicalDisplayToken:").append(displayToken != null).toString());
        if (displayToken == null) {
            Method createDisplayMethod = ScreenshotUtils.findMethod(surfaceControlClass, "createDisplay", String.class, boolean.class);
            try {
                // The boolean passed to createDisplay is true on Build.VERSION_CODES.R and
                // earlier, and false on later releases.
                boolean sameURotation = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
                Object createdDisplayToken = createDisplayMethod != null ? createDisplayMethod.invoke(null, "scrcpy", sameURotation) : null;
                displayToken = (createdDisplayToken instanceof IBinder) ? (IBinder) createdDisplayToken : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            LogConfig.Logger.info("screen", new StringBuilder("getDisplayToken, createDisplay:").append(displayToken != null).toString());

            if (displayToken == null) {
                try {
                    Method getInternalDisplayTokenMethod = ScreenshotUtils.findMethod(surfaceControlClass, "getInternalDisplayToken");
                    Object internalToken = getInternalDisplayTokenMethod != null ? getInternalDisplayTokenMethod.invoke(null) : null;
                    displayToken = (internalToken instanceof IBinder) ? (IBinder) internalToken : null;
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                LogConfig.Logger.info("screen", new StringBuilder("getDisplayToken, getInternalDisplayToken:").append(displayToken != null).toString());
            }
        }

        LogConfig.Logger.info("screen", new StringBuilder("screenshotQ, getDisplayToken:").append(displayToken != null).toString());
        // Without a display token no capture arguments can be built, so the method stops here.
        if (displayToken == null) {
            return null;
        }

        Object args = null;

        // The '$' separators are the binary names of nested classes, which Class.forName requires.
        String displayCaptureArgsBuilderClassName = "android.view.SurfaceControl$DisplayCaptureArgs$Builder";
        Class<?> clsDisplayCaptureArgsBuilder;
        try {
            clsDisplayCaptureArgsBuilder = Class.forName(displayCaptureArgsBuilderClassName);
            // The builder is constructed with the display token, so a failure here or in any step
            // below leaves args null.
            Constructor<?> constructorDisplayCaptureBuilder = clsDisplayCaptureArgsBuilder.getConstructor(IBinder.class);
            Object builder = constructorDisplayCaptureBuilder.newInstance(displayToken);
            Method method = ScreenshotUtils.findMethod(clsDisplayCaptureArgsBuilder, "setSize", int.class, int.class);
            // A missing setter is skipped rather than treated as failure, so build can still run
            // with the builder's defaults.
            if (method != null) {
                method.invoke(builder, width, height);
            }

            method = ScreenshotUtils.findMethod(clsDisplayCaptureArgsBuilder, "setUseIdentityTransform", boolean.class);
            if (method != null) {
                method.invoke(builder, true);
            }

            method = ScreenshotUtils.findMethod(clsDisplayCaptureArgsBuilder, "build");
            if (method != null) {
                args = method.invoke(builder);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }

        LogConfig.Logger.info("screen", new StringBuilder("screenshotQ, createBuilder:").append(args != null).toString());
        if (args == null) return null;

        Bitmap bitmap = null;
        Object displayCaptureObj = null;
        Class<?> cls = args.getClass();
        // captureDisplay is looked up by the runtime class of args, which matches because
        // findMethod needs exact parameter types.
        Method captureDisplayMethod = ScreenshotUtils.findMethod(surfaceControlClass, "captureDisplay", cls);
        if (captureDisplayMethod != null) {
            try {
                displayCaptureObj = captureDisplayMethod.invoke(null, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                displayCaptureObj = null;
            }
        }

        LogConfig.Logger.info("screen", new StringBuilder("screenshotQ, captureDisplay:").append(displayCaptureObj != null).toString());
        if (displayCaptureObj == null) return null;

        // asBitmap is looked up on the runtime class of the capture result, since that type is
        // only known once captureDisplay has returned.
        Method asBitmapMethod = ScreenshotUtils.findMethod(displayCaptureObj.getClass(), "asBitmap");
        Object bitmapObj = null;
        if (asBitmapMethod != null) {
            try {
                bitmapObj = asBitmapMethod.invoke(displayCaptureObj);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // A result that is not a Bitmap, null included, is reported and returned as null.
        bitmap = (bitmapObj instanceof Bitmap) ? (Bitmap) bitmapObj : null;

        LogConfig.Logger.info("screen", new StringBuilder("screenshotQ, asBitmap:").append(bitmap != null).toString());

        return bitmap;
    }

    /**
     * Returns the result of the static SurfaceControl.screenshot(w, h). It returns null when the
     * class or the method is missing, the call fails, or the result is not a Bitmap.
     */
    public static Bitmap captureScreenshot(int w, int h) {
        Class<?> surfaceControlClass = null;
        try {
            surfaceControlClass = Class.forName("android.view.SurfaceControl");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        LogConfig.Logger.info("screen", new StringBuilder("screenshotLow, cls:").append(surfaceControlClass != null).toString());

        Bitmap bitmap = null;
        Method screenshotMethod = ScreenshotUtils.findMethod(surfaceControlClass, "screenshot", int.class, int.class);
        LogConfig.Logger.info("screen", new StringBuilder("screenshotLow, method:").append(screenshotMethod != null).toString());

        if (screenshotMethod != null) {
            screenshotMethod.setAccessible(true);
            try {
                // w and h are boxed into Integer arguments, which reflection unboxes to match the
                // int parameters.
                Object bmObj = screenshotMethod.invoke(null, w, h);
                LogConfig.Logger.info("screen", new StringBuilder().append("screenshotLow, bmObj:").append(bmObj != null).toString());

                bitmap = (bmObj instanceof Bitmap) ? ((Bitmap) bmObj) : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static Bitmap captureSmartPanel(final Context context) {
        Class<?> helperClass = null;
        try {
            String className = "com.transsion.smartpanel.utils.ScreenshotHelper";
            helperClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // When the helper class is missing, apps under any other package name return null
            // without logging. Only under that package name is the failure logged, after which the
            // null check below returns.
            if (!"com.transsion.smartpanel".equals(context.getPackageName())) return null;

            e.printStackTrace();
            LogConfig.Logger.error("screen", "ClassNotFoundException.", e);
        }
        if (helperClass == null) {
            LogConfig.Logger.error("screen", "screenshotSmartPanel, ScreenshotHelper is null.");
            return null;
        }

        Method getInstanceMethod = ScreenshotUtils.findMethod(helperClass, "getInstance");
        if (getInstanceMethod == null) {
            LogConfig.Logger.error("screen", "screenshotSmartPanel, getInstance is null.");
            return null;
        }
        Method takeScreenshotMethod = ScreenshotUtils.findMethod(helperClass, "takeScreenshot", Context.class, Rect.class);
        if (takeScreenshotMethod == null) {
            LogConfig.Logger.error("screen", "screenshotSmartPanel, takeScreenshot is null.");
            return null;
        }

        Bitmap bitmap = null;
        try {
            // getInstance is static, so it is invoked with a null receiver, and its result becomes
            // the receiver for takeScreenshot.
            Object helper = getInstanceMethod.invoke(null);
            // The helper receives the context and the full-screen bounds from createScreenRect.
            Object bmObj = takeScreenshotMethod.invoke(helper, context, createScreenRect(context));
            LogConfig.Logger.info("screen", "screenshotSmartPanel, bmObj is Bitmap:" + (bmObj instanceof Bitmap));
            if (!(bmObj instanceof Bitmap)) {
                return null;
            }

            bitmap = (Bitmap) bmObj;
        } catch (Exception e) {
            e.printStackTrace();
            LogConfig.Logger.error("screen", "invoke failed.", e);
            return null;
        }

        return bitmap;
    }

    /**
     * Builds full-screen bounds anchored at the origin; for example, a width of 1080 and a real
     * height of 2400 give Rect(0, 0, 1080, 2400).
     */
    public static Rect createScreenRect(Context context) {
        int left = 0;
        int top = 0;
        int right = context.getResources().getDisplayMetrics().widthPixels;
        int bottom = 0;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            // getRealSize reports the full display size without subtracting system decorations, so
            // the height can exceed the one in the display metrics.
            windowManager.getDefaultDisplay().getRealSize(point);
            bottom = point.y;
        } catch (Exception e) {
            LogConfig.Logger.warn("getHeight", e);
            // If the window manager lookup fails, the height from the display metrics is used
            // instead, which may be smaller than the real screen height.
            bottom = context.getResources().getDisplayMetrics().heightPixels;
        }
        return new Rect(left, top, right, bottom);
    }
}
