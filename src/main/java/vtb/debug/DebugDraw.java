package vtb.debug;

import static org.lwjgl.opengl.GL33.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.joml.Matrix4f;

import vtb.Log;

/**
 * Draws {@link BallisticsDebug} segments as thick, depth-tested 3D quads.
 *
 * <p>It calls {@code WorldRenderer.bindTarget()} to bind the renderer's target, then overlays the
 * world-space quads with the frame's view-projection matrix via a tiny standalone draw.
 *
 * <p>The renderer classes are looked up reflectively. If anything fails, 3D drawing is disabled
 * for the session.
 */
public final class DebugDraw {
    private DebugDraw() {
    }

    /**
     * Once set, this is never cleared, so every later draw returns at once for the rest of the
     * session.
     */
    private static volatile boolean failed;

    private static int program;
    private static int vao;

    private static Field irisDrawn;     // WorldRenderer.irisDrawn        (static boolean)
    private static Field frameField;    // WorldRenderer.frame            (static FrameContext)
    private static Field fViewProjection; // FrameContext.viewProjection   (Matrix4f)
    private static Field fView;         // FrameContext.view              (Matrix4f)
    private static Field fEyeX, fEyeY, fEyeZ;
    private static Method bindTarget;   // WorldRenderer.bindTarget()

    private static void init() throws ReflectiveOperationException {
        // bindTarget is assigned last, so a non-null value means every earlier lookup succeeded.
        if (bindTarget != null) return;
        Class<?> wr = Class.forName("viewpoint.render.WorldRenderer");
        Class<?> fc = Class.forName("viewpoint.render.FrameContext");
        irisDrawn = wr.getDeclaredField("irisDrawn"); irisDrawn.setAccessible(true);
        frameField = wr.getDeclaredField("frame"); frameField.setAccessible(true);
        fViewProjection = fc.getField("viewProjection");
        fView = fc.getField("view");
        fEyeX = fc.getField("eyeX"); fEyeY = fc.getField("eyeY"); fEyeZ = fc.getField("eyeZ");
        bindTarget = wr.getMethod("bindTarget");
    }

    /** Draws the segments recorded for the given key, if any. */
    public static void draw(Object scene) {
        if (failed || scene == null) return;
        float[] data = BallisticsDebug.snapshots.get(scene);
        if (data == null || data.length == 0) return;
        try {
            init();
            // This returns before any GL state is read or changed, so there is nothing to restore.
            if (irisDrawn.getBoolean(null)) return;
            Object frame = frameField.get(null);
            Matrix4f viewProjection = (Matrix4f) fViewProjection.get(frame);
            Matrix4f view = (Matrix4f) fView.get(frame);
            if (viewProjection == null || view == null) return;
            float eyeX = fEyeX.getFloat(frame), eyeY = fEyeY.getFloat(frame), eyeZ = fEyeZ.getFloat(frame);

            // Snapshot state we touch, so we can restore it.
            int prevProgram = glGetInteger(GL_CURRENT_PROGRAM);
            int prevVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
            int prevRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            int prevDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            int[] viewport = new int[4];
            glGetIntegerv(GL_VIEWPORT, viewport);
            boolean wasBlend = glIsEnabled(GL_BLEND);
            boolean wasDepth = glIsEnabled(GL_DEPTH_TEST);
            boolean wasCull = glIsEnabled(GL_CULL_FACE);
            boolean wasScissor = glIsEnabled(GL_SCISSOR_TEST);
            boolean wasDepthMask = glGetBoolean(GL_DEPTH_WRITEMASK);
            int wasDepthFunc = glGetInteger(GL_DEPTH_FUNC);
            int wasSrcRgb = glGetInteger(GL_BLEND_SRC_RGB), wasDstRgb = glGetInteger(GL_BLEND_DST_RGB);
            int wasSrcA = glGetInteger(GL_BLEND_SRC_ALPHA), wasDstA = glGetInteger(GL_BLEND_DST_ALPHA);
            int wasEqRgb = glGetInteger(GL_BLEND_EQUATION_RGB), wasEqA = glGetInteger(GL_BLEND_EQUATION_ALPHA);
            try {
                initGL();
                bindTarget.invoke(null); // binds the renderer's target
                glUseProgram(program);
                glBindVertexArray(vao);

                // Alpha-blended over whatever is on screen; depth-tested but not depth-written,
                // so translucent overlays never hide the real world behind them.
                glEnable(GL_BLEND);
                glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
                // The alpha factors ONE, ONE add the quad's alpha to the destination alpha instead
                // of blending it.
                glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE);
                glEnable(GL_DEPTH_TEST);
                // LEQUAL lets quads lying exactly on existing depth still pass.
                glDepthFunc(GL_LEQUAL);
                glDepthMask(false);
                glDisable(GL_CULL_FACE);
                glDisable(GL_SCISSOR_TEST);

                viewProjection.get(matrix);
                glUniformMatrix4fv(glGetUniformLocation(program, "vp"), false, matrix);
                glUniform3f(glGetUniformLocation(program, "eye"), eyeX, eyeY, eyeZ);
                int uA = glGetUniformLocation(program, "a");
                int uB = glGetUniformLocation(program, "b");
                int uTint = glGetUniformLocation(program, "tint");
                // Each segment: start xyz, end xyz, tint rgba.
                for (int i = 0; i + 9 < data.length; i += 10) {
                    glUniform3f(uA, data[i], data[i + 1], data[i + 2]);
                    glUniform3f(uB, data[i + 3], data[i + 4], data[i + 5]);
                    glUniform4f(uTint, data[i + 6], data[i + 7], data[i + 8], data[i + 9]);
                    // Six vertices make two triangles. The shader picks each corner by
                    // gl_VertexID, so no vertex buffer is needed.
                    glDrawArrays(GL_TRIANGLES, 0, 6);
                }
            } finally {
                glUseProgram(prevProgram);
                glBindVertexArray(prevVao);
                glBlendEquationSeparate(wasEqRgb, wasEqA);
                glBlendFuncSeparate(wasSrcRgb, wasDstRgb, wasSrcA, wasDstA);
                toggle(GL_BLEND, wasBlend);
                glDepthFunc(wasDepthFunc);
                glDepthMask(wasDepthMask);
                toggle(GL_DEPTH_TEST, wasDepth);
                toggle(GL_CULL_FACE, wasCull);
                toggle(GL_SCISSOR_TEST, wasScissor);
                // bindTarget rebinds the target, so both framebuffer bindings are restored
                // separately, along with the viewport.
                glBindFramebuffer(GL_READ_FRAMEBUFFER, prevRead);
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, prevDraw);
                glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            }
        } catch (Throwable t) {
            failed = true;
            Log.error("3D debug drawing disabled for this session", t);
        }
    }

    private static void toggle(int cap, boolean on) {
        if (on) glEnable(cap); else glDisable(cap);
    }

    /**
     * This buffer is reused across draws. JOML's get(float[]) writes column-major, which matches
     * transpose=false.
     */
    private static final float[] matrix = new float[16];

    // --- standalone GL resources -------------------------------------------------

    private static int shader(int type, String src) {
        int id = glCreateShader(type);
        glShaderSource(id, src);
        glCompileShader(id);
        // On a compile failure the shader is deleted and the info log becomes the exception
        // message.
        if (glGetShaderi(id, GL_COMPILE_STATUS) == GL_FALSE) {
            String log = glGetShaderInfoLog(id);
            glDeleteShader(id);
            throw new IllegalStateException(log);
        }
        return id;
    }

    /**
     * The quad width grows with eye distance d as 0.012*(1+0.04*d). At d=50 it is 0.012*3 = 0.036
     * world units. If the segment has zero length or points at the eye, the cross product vanishes
     * and "up" is used as the side. In the fragment shader, alpha is full for uv.y in [0.25, 0.75]
     * and fades to 0 at the edges.
     */
    private static void initGL() {
        // A non-zero program marks setup as done. On a link failure it stays 0.
        if (program != 0) return;
        // A thick quad per segment: two world endpoints (a, b) + a per-corner uv; the vertex shader
        // spreads it sideways, facing the eye, with a width that grows with distance.
        // The fragment fades its edges.
        int vs = shader(GL_VERTEX_SHADER, """
                #version 330 core
                uniform mat4 vp;
                uniform vec3 a;
                uniform vec3 b;
                uniform vec3 eye;
                out vec2 uv;
                const vec2 corners[6]=vec2[6](vec2(0,0),vec2(1,0),vec2(1,1),vec2(0,0),vec2(1,1),vec2(0,1));
                void main(){
                  vec2 q=corners[gl_VertexID];
                  vec3 dir=b-a;
                  vec3 mid=(a+b)*0.5;
                  vec3 side=cross(dir,eye-mid);
                  if(dot(side,side)<1e-10) side=vec3(0,1,0);
                  side=normalize(side);
                  float w=0.012*(1.0+length(eye-mid)*0.04);
                  vec3 p=mix(a,b,q.x)+side*(q.y-0.5)*w;
                  gl_Position=vp*vec4(p,1);
                  uv=q;
                }
                """);
        int fs = shader(GL_FRAGMENT_SHADER, """
                #version 330 core
                uniform vec4 tint;
                in vec2 uv;
                out vec4 color;
                void main(){
                  float across=1.0-abs(uv.y*2.0-1.0);
                  color=vec4(tint.rgb, tint.a*clamp(across*2.0,0.0,1.0));
                }
                """);
        int p = glCreateProgram();
        glAttachShader(p, vs); glAttachShader(p, fs); glLinkProgram(p);
        // The attached shaders stay alive until the program is deleted, so they can be flagged for
        // deletion right after linking.
        glDeleteShader(vs); glDeleteShader(fs);
        if (glGetProgrami(p, GL_LINK_STATUS) == GL_FALSE) {
            String log = glGetProgramInfoLog(p);
            glDeleteProgram(p);
            throw new IllegalStateException(log);
        }
        program = p;
        // Geometry is fully generated in the shader; the core profile still wants a bound VAO.
        vao = glGenVertexArrays();
    }
}
