// Stand-in for the camera mod's 3D renderer (viewpoint.render.WorldRenderer): a headless OpenGL 3.3
// core context (Mesa EGL, surfaceless) and a framebuffer with depth that bindTarget() binds. Once a
// frame, render() fills the FrameContext from the frame's camera and the look angles, clears the
// target and runs the weather pass, drawWeather(scene).
package viewpoint.render;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.lwjgl.egl.EGL14;
import org.lwjgl.egl.EGL15;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;

import viewpoint.core.Frame;
import viewpoint.input.Look;

public final class WorldRenderer {
    public static final int WIDTH = 320, HEIGHT = 180;
    private static final int PLATFORM_SURFACELESS_MESA = 0x31DD;
    /** the colour the target is cleared to each frame */
    private static final float CLEAR = 0.5f;

    static boolean irisDrawn;
    static FrameContext frame = new FrameContext();
    private static boolean tried;
    private static int fbo;
    public static String glRenderer;

    private WorldRenderer() {
    }

    /** Makes the context and the target once; false when no GL can be had. */
    private static boolean context() {
        if (tried) return fbo != 0;
        tried = true;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // called directly: LWJGL's checked wrapper refuses the default (null) native display
            long dpy = JNI.callPPP(PLATFORM_SURFACELESS_MESA, EGL14.EGL_DEFAULT_DISPLAY, 0L,
                    EGL.getCapabilities().eglGetPlatformDisplayEXT);
            IntBuffer major = stack.mallocInt(1), minor = stack.mallocInt(1);
            if (dpy == EGL10.EGL_NO_DISPLAY || !EGL10.eglInitialize(dpy, major, minor)) {
                throw new IllegalStateException("no EGL display");
            }
            EGL.createDisplayCapabilities(dpy, major.get(0), minor.get(0));
            EGL14.eglBindAPI(EGL14.EGL_OPENGL_API);
            PointerBuffer configs = stack.mallocPointer(1);
            IntBuffer count = stack.mallocInt(1);
            EGL10.eglChooseConfig(dpy, stack.ints(EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL12.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_BIT, EGL10.EGL_NONE),
                    configs, count);
            if (count.get(0) == 0) throw new IllegalStateException("no EGL config for OpenGL");
            long ctx = EGL10.eglCreateContext(dpy, configs.get(0), EGL10.EGL_NO_CONTEXT, stack.ints(
                    EGL15.EGL_CONTEXT_MAJOR_VERSION, 3, EGL15.EGL_CONTEXT_MINOR_VERSION, 3,
                    EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL15.EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT, EGL10.EGL_NONE));
            if (ctx == EGL10.EGL_NO_CONTEXT || !EGL10.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, ctx)) {
                throw new IllegalStateException("no OpenGL 3.3 core context");
            }
            GL.createCapabilities();
            glRenderer = GL33.glGetString(GL33.GL_RENDERER) + " " + GL33.glGetString(GL33.GL_VERSION);
            fbo = GL33.glGenFramebuffers();
            GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, fbo);
            int color = GL33.glGenRenderbuffers();
            GL33.glBindRenderbuffer(GL33.GL_RENDERBUFFER, color);
            GL33.glRenderbufferStorage(GL33.GL_RENDERBUFFER, GL33.GL_RGBA8, WIDTH, HEIGHT);
            GL33.glFramebufferRenderbuffer(GL33.GL_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0, GL33.GL_RENDERBUFFER, color);
            int depth = GL33.glGenRenderbuffers();
            GL33.glBindRenderbuffer(GL33.GL_RENDERBUFFER, depth);
            GL33.glRenderbufferStorage(GL33.GL_RENDERBUFFER, GL33.GL_DEPTH_COMPONENT24, WIDTH, HEIGHT);
            GL33.glFramebufferRenderbuffer(GL33.GL_FRAMEBUFFER, GL33.GL_DEPTH_ATTACHMENT, GL33.GL_RENDERBUFFER, depth);
            if (GL33.glCheckFramebufferStatus(GL33.GL_FRAMEBUFFER) != GL33.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("framebuffer incomplete");
            }
            System.out.println("[Viewpoint] renderer: " + glRenderer);
            return true;
        } catch (RuntimeException | LinkageError e) {
            fbo = 0;
            System.out.println("[Viewpoint] no OpenGL here (" + e + "); the 3D view is not drawn");
            return false;
        }
    }

    /** Binds the renderer's target. */
    public static void bindTarget() {
        if (!context()) return;
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, fbo);
        GL33.glViewport(0, 0, WIDTH, HEIGHT);
    }

    /** One 3D frame from the frame's camera; nothing is drawn without GL. */
    public static void render(Frame f) {
        float cp = (float) Math.cos(Look.pitch);
        // world (x, y, up) is (-x, up, -y) in the view-centred space
        Vector3f dir = new Vector3f((float) -Math.cos(Look.yaw) * cp, (float) Math.sin(Look.pitch),
                (float) -Math.sin(Look.yaw) * cp);
        Vector3f eye = new Vector3f(f.eyeX, f.eyeY, f.eyeZ);
        FrameContext fc = new FrameContext();
        fc.eyeX = f.eyeX;
        fc.eyeY = f.eyeY;
        fc.eyeZ = f.eyeZ;
        fc.view = new Matrix4f().lookAt(eye, new Vector3f(eye).add(dir), new Vector3f(0, 1, 0));
        fc.viewProjection = new Matrix4f().perspective((float) Math.toRadians(70), (float) WIDTH / HEIGHT, 0.05f, 300f)
                .mul(fc.view);
        frame = fc;
        if (!context()) return;
        bindTarget();
        GL33.glClearColor(CLEAR, CLEAR, CLEAR, 1f);
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT);
        drawWeather(f.scene);
    }

    /** The weather pass: no weather in the stand-in. */
    public static void drawWeather(Object scene) {
    }

    /** The pixels of the target that are no longer the clear colour; -1 without GL. */
    public static int changedPixels() {
        if (!context()) return -1;
        bindTarget();
        ByteBuffer px = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        GL33.glReadPixels(0, 0, WIDTH, HEIGHT, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, px);
        int clear = Math.round(CLEAR * 255), changed = 0;
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            for (int c = 0; c < 3; c++) {
                if (Math.abs((px.get(i * 4 + c) & 0xff) - clear) > 2) {
                    changed++;
                    break;
                }
            }
        }
        return changed;
    }
}
