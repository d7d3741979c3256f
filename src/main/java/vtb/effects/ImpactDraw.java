/*
 * Renders bullet-hole decals and impact particles from a per-scene float snapshot held in
 * ImpactEffects.snapshots, reaching into the viewpoint renderer by reflection for the frame's
 * matrices, eye position and render target. draw reads the two counts at the head of the snapshot
 * and expands each hole or particle into six vertices of thirteen floats in one shared static
 * buffer. It then uploads that buffer to a single VBO and issues one triangle draw per pass, holes
 * before particles. The programs, VAO and VBO are built lazily on the first draw that has
 * something to show, so draw must run on a thread with a current GL 3.3 context. A throwable
 * raised while drawing switches the feature off for the rest of the process through the failed
 * flag.
 */
package vtb.effects;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

import vtb.Log;

/**
 * Draws bullet holes and impact debris in world space.
 *
 * <p><b>Holes</b> are decals: quads placed on the surface, depth-tested but not depth-written,
 * with a slight polygon offset so they sit flush without z-fighting. Each is procedural,
 * varying by impacted material family (metal leaves a bright punched rim, masonry chips, wood
 * splinters along its grain, earth just darkens), and is multiplied into the surface.</p>
 *
 * <p><b>Debris</b> are quads as well: camera-facing billboards, except sparks and splinters,
 * which are stretched along their own velocity.</p>
 *
 * <p>Everything runs off one buffer; the blend configuration changes only between the two
 * passes. All GL state touched here is snapshotted and restored afterwards.</p>
 */
public final class ImpactDraw {

    /**
     * Raised by draw's catch; once set, every later draw returns at once. Volatile so the flag is
     * seen by callers on other threads.
     */
    private static volatile boolean failed;
    /**
     * Zero until initGL has linked the hole program; initGL uses it as its built-yet marker.
     */
    private static int holeProgram;
    private static int partProgram;
    /**
     * The VAO holds the four attribute pointers into vbo, whose contents are replaced on every
     * pass.
     */
    private static int vao;
    private static int vbo;
    // Room for 512 quads of 6 corners, 13 floats each; grown on demand.
    private static FloatBuffer buf = BufferUtils.createFloatBuffer(39936);

    /**
     * Reflective handles into the renderer and its frame context, resolved once by init.
     */
    private static Field irisDrawn;
    private static Field frameField;
    private static Field fViewProjection;
    private static Field fView;
    private static Field fEyeX;
    private static Field fEyeY;
    private static Field fEyeZ;
    /**
     * Assigned last in init, so a non-null value means every lookup before it succeeded.
     */
    private static Method bindTarget;
    /**
     * Scratch copy of the view-projection matrix in column-major order, filled once per draw and
     * shared by both passes.
     */
    private static final float[] matrix = new float[16];

    private static void init() throws ReflectiveOperationException {
        if (bindTarget != null) return;
        // Classes are looked up by name at runtime; if a class or member is absent, the exception
        // reaches draw's catch and disables drawing.
        Class<?> wrClass = Class.forName("viewpoint.render.WorldRenderer");
        Class<?> fcClass = Class.forName("viewpoint.render.FrameContext");
        irisDrawn = wrClass.getDeclaredField("irisDrawn");
        irisDrawn.setAccessible(true);
        frameField = wrClass.getDeclaredField("frame");
        frameField.setAccessible(true);
        fViewProjection = fcClass.getField("viewProjection");
        fView = fcClass.getField("view");
        fEyeX = fcClass.getField("eyeX");
        fEyeY = fcClass.getField("eyeY");
        fEyeZ = fcClass.getField("eyeZ");
        bindTarget = wrClass.getMethod("bindTarget");
    }

    /**
     * Draws one frame's holes and particles for scene. The snapshot layout is [nHoles, nParts,
     * then nHoles × HOLE_FLOATS hole floats, then nParts × PARTICLE_FLOATS particle floats]; the
     * counts are stored as floats and truncated. Returns without drawing when nothing is queued,
     * when irisDrawn is set, or when either frame matrix is null.
     */
    public static void draw(Object scene) {
        if (failed || scene == null) return;
        float[] snap = ImpactEffects.snapshots.get(scene);
        if (snap == null || snap.length < 2) return;
        int nHoles = (int) snap[0];
        int nParts = (int) snap[1];
        if (nHoles + nParts == 0) return;

        try {
            init();
            // irisDrawn and frame are read as static fields (null receiver); when irisDrawn is
            // true this frame is skipped.
            if (irisDrawn.getBoolean(null)) return;
            Object frame = frameField.get(null);
            Matrix4f vp = (Matrix4f) fViewProjection.get(frame);
            Matrix4f view = (Matrix4f) fView.get(frame);
            if (vp == null || view == null) return;
            float ex = fEyeX.getFloat(frame);
            float ey = fEyeY.getFloat(frame);
            float ez = fEyeZ.getFloat(frame);

            // Each piece of state the passes change is read here before anything is touched, so
            // the finally block can put the caller's state back even if a pass throws partway.
            int prevProj = GL33.glGetInteger(GL33.GL_CURRENT_PROGRAM);
            int prevVao = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
            int prevBuf = GL33.glGetInteger(GL33.GL_ARRAY_BUFFER_BINDING);
            int prevDrawFbo = GL33.glGetInteger(GL33.GL_DRAW_FRAMEBUFFER_BINDING);
            int prevReadFbo = GL33.glGetInteger(GL33.GL_READ_FRAMEBUFFER_BINDING);
            int[] prevVp = new int[4];
            GL33.glGetIntegerv(GL33.GL_VIEWPORT, prevVp);
            boolean prevBlend = GL33.glIsEnabled(GL33.GL_BLEND);
            boolean prevDepth = GL33.glIsEnabled(GL33.GL_DEPTH_TEST);
            boolean prevCull = GL33.glIsEnabled(GL33.GL_CULL_FACE);
            boolean prevScissor = GL33.glIsEnabled(GL33.GL_SCISSOR_TEST);
            boolean prevPolyOffset = GL33.glIsEnabled(GL33.GL_POLYGON_OFFSET_FILL);
            boolean prevDepthMask = GL33.glGetBoolean(GL33.GL_DEPTH_WRITEMASK);
            float prevFactor = GL33.glGetFloat(GL33.GL_POLYGON_OFFSET_FACTOR);
            float prevUnits = GL33.glGetFloat(GL33.GL_POLYGON_OFFSET_UNITS);
            int prevDepthFn = GL33.glGetInteger(GL33.GL_DEPTH_FUNC);
            int prevSrcRgb = GL33.glGetInteger(GL33.GL_BLEND_SRC_RGB);
            int prevDstRgb = GL33.glGetInteger(GL33.GL_BLEND_DST_RGB);
            int prevSrcA = GL33.glGetInteger(GL33.GL_BLEND_SRC_ALPHA);
            int prevDstA = GL33.glGetInteger(GL33.GL_BLEND_DST_ALPHA);
            int prevEqRgb = GL33.glGetInteger(GL33.GL_BLEND_EQUATION_RGB);
            int prevEqA = GL33.glGetInteger(GL33.GL_BLEND_EQUATION_ALPHA);
            try {
                // initGL runs after the state snapshot, so the VAO and buffer it binds during
                // first-time setup are undone by the finally block as well.
                initGL();
                bindTarget.invoke(null);
                GL33.glBindVertexArray(vao);
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
                // Depth testing on with writes off: decals and particles are hidden behind nearer
                // geometry but never hide one another, so their order within a pass does not
                // matter.
                GL33.glEnable(GL33.GL_DEPTH_TEST);
                GL33.glDepthFunc(GL33.GL_LEQUAL);
                GL33.glDepthMask(false);
                // Culling off so each quad is drawn whichever side faces the camera.
                GL33.glDisable(GL33.GL_CULL_FACE);
                GL33.glDisable(GL33.GL_SCISSOR_TEST);
                GL33.glEnable(GL33.GL_BLEND);
                GL33.glBlendEquationSeparate(GL33.GL_FUNC_ADD, GL33.GL_FUNC_ADD);
                vp.get(matrix);

                if (nHoles > 0) {
                    int n = buildHoles(snap, nHoles);
                    upload(n);
                    GL33.glUseProgram(holeProgram);
                    GL33.glUniformMatrix4fv(GL33.glGetUniformLocation(holeProgram, "vp"), false, matrix);
                    // This blend gives dst·src + src·dst, the doubled multiply the hole shader is
                    // written for; the alpha factors ZERO and ONE leave the target's alpha
                    // untouched.
                    GL33.glBlendFuncSeparate(GL33.GL_DST_COLOR, GL33.GL_SRC_COLOR, GL33.GL_ZERO, GL33.GL_ONE);
                    GL33.glEnable(GL33.GL_POLYGON_OFFSET_FILL);
                    // Negative factor and units pull the decal's depth toward the camera, so under
                    // LEQUAL it passes over the surface it lies on.
                    GL33.glPolygonOffset(-1f, -4f);
                    GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, n);
                    // Switched off again so the particle pass is not offset.
                    GL33.glDisable(GL33.GL_POLYGON_OFFSET_FILL);
                }
                if (nParts > 0) {
                    int n = buildParticles(snap, nHoles, nParts, view, ex, ey, ez);
                    upload(n);
                    GL33.glUseProgram(partProgram);
                    GL33.glUniformMatrix4fv(GL33.glGetUniformLocation(partProgram, "vp"), false, matrix);
                    // Premultiplied blend: dust, splinters and chips emit rgb·a with alpha a,
                    // while sparks and glints emit alpha 0, which turns this into plain addition.
                    // Example: a spark colour (1, 0.6, 0.2) with glow 0.5 and alpha 1 adds (0.5,
                    // 0.3, 0.1) to the pixel.
                    GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ZERO, GL33.GL_ONE);
                    GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, n);
                }
            } finally {
                // Runs whether or not a pass threw, so the outer catch sees the exception with the
                // caller's GL state already back.
                GL33.glUseProgram(prevProj);
                GL33.glBindVertexArray(prevVao);
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, prevBuf);
                GL33.glBlendEquationSeparate(prevEqRgb, prevEqA);
                GL33.glBlendFuncSeparate(prevSrcRgb, prevDstRgb, prevSrcA, prevDstA);
                toggle(GL33.GL_BLEND, prevBlend);
                GL33.glDepthFunc(prevDepthFn);
                GL33.glDepthMask(prevDepthMask);
                toggle(GL33.GL_DEPTH_TEST, prevDepth);
                toggle(GL33.GL_CULL_FACE, prevCull);
                toggle(GL33.GL_SCISSOR_TEST, prevScissor);
                GL33.glPolygonOffset(prevFactor, prevUnits);
                toggle(GL33.GL_POLYGON_OFFSET_FILL, prevPolyOffset);
                GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, prevDrawFbo);
                GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, prevReadFbo);
                GL33.glViewport(prevVp[0], prevVp[1], prevVp[2], prevVp[3]);
            }
        } catch (Throwable t) {
            // Also catches shader compile and link errors thrown from initGL, so a bad shader
            // disables drawing instead of failing every frame.
            failed = true;
            Log.error("bullet holes / impact debris drawing disabled for this session", t);
        }
    }

    private static void upload(int vertices) {
        // flip sets the limit to the floats the build call wrote and rewinds, so glBufferData
        // uploads exactly those; each call reallocates the store, so the particle pass replaces
        // the hole data.
        buf.flip();
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, buf, GL33.GL_STREAM_DRAW);
    }

    /**
     * Makes room for the given float count and resets position to zero, dropping old contents;
     * growth at least doubles. Example: 600 holes need 600·6·13 = 46 800 floats, above 39 936, so
     * the new capacity is max(46 800, 79 872) = 79 872.
     */
    private static void ensure(int floats) {
        if (buf.capacity() < floats) {
            buf = BufferUtils.createFloatBuffer(Math.max(floats, buf.capacity() * 2));
        }
        buf.clear();
    }

    // ---- holes --------------------------------------------------------------------------

    static final int VERT = 3 + 2 + 4 + 4; // pos, uv, col, extra

    /**
     * Writes six vertices per hole, reading from snap[2] on, and returns the vertex count. Per
     * hole: origin at 0–2, unit normal at 3–5, half-size at 6, spin at 7, and three floats at 8–10
     * that ride in the colour slot and that the hole shader reads as family, fade and core radius.
     */
    static int buildHoles(float[] snap, int count) {
        ensure(count * 6 * VERT);
        int off = 2;
        for (int h = 0; h < count; h++, off += ImpactEffects.HOLE_FLOATS) {
            float ox = snap[off], oy = snap[off + 1], oz = snap[off + 2];
            float nx = snap[off + 3], ny = snap[off + 4], nz = snap[off + 5];
            float size = snap[off + 6];
            float spin = snap[off + 7];
            // Tangent frame around the normal, spun by the hole's rotation value.
            float tx, ty, tz;
            // The tangent is normal × (0,1,0) = (-nz, 0, nx). That goes to zero as the normal
            // nears vertical, so above |ny| 0.9 the world X axis, projected onto the surface, is
            // used instead. For a unit normal either length is at least sqrt(1 - 0.81) ≈ 0.44, so
            // the division below stays well away from zero.
            if (Math.abs(ny) > 0.9f) {
                // The world X axis minus its component along the normal: (1, 0, 0) − n·nx.
                tx = 1 - nx * nx;
                ty = -ny * nx;
                tz = -nz * nx;
            } else {
                tx = -nz;
                ty = 0;
                tz = nx;
            }
            float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            tx /= tl;
            ty /= tl;
            tz /= tl;
            // b = n × t completes the frame; with n and t both unit and perpendicular, b is unit
            // length without another normalisation.
            float bx = ny * tz - nz * ty;
            float by = nz * tx - nx * tz;
            float bz = nx * ty - ny * tx;
            // The rotation angle is spin times 2.399 radians; the same spin goes to the shader as
            // its noise seed, so rotation and pattern change together.
            double a = spin * 2.399;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            // u and v are t and b turned by that angle within the surface plane and scaled by
            // size, so corners at ±1 span a square 2·size across.
            float ux = (tx * ca + bx * sa) * size, uy = (ty * ca + by * sa) * size, uz = (tz * ca + bz * sa) * size;
            float vx = (bx * ca - tx * sa) * size, vy = (by * ca - ty * sa) * size, vz = (bz * ca - tz * sa) * size;

            float r = snap[off + 8], g = snap[off + 9], b = snap[off + 10];

            // Triangles (-1,-1),(1,-1),(1,1) and (-1,-1),(1,1),(-1,1) cover the square; the same
            // ±1 values become uv, letting the shader discard beyond radius 1 to leave a disc.
            corner(ox, oy, oz, ux, uy, uz, vx, vy, vz, -1, -1, r, g, b, spin);
            corner(ox, oy, oz, ux, uy, uz, vx, vy, vz, 1, -1, r, g, b, spin);
            corner(ox, oy, oz, ux, uy, uz, vx, vy, vz, 1, 1, r, g, b, spin);
            corner(ox, oy, oz, ux, uy, uz, vx, vy, vz, -1, -1, r, g, b, spin);
            corner(ox, oy, oz, ux, uy, uz, vx, vy, vz, 1, 1, r, g, b, spin);
            corner(ox, oy, oz, ux, uy, uz, vx, vy, vz, -1, 1, r, g, b, spin);
        }
        return count * 6;
    }

    private static void corner(float ox, float oy, float oz, float ux, float uy, float uz,
                               float vx, float vy, float vz, float cu, float cv,
                               float r, float g, float b, float seed) {
        // Thirteen floats per vertex, in the order initGL's attribute offsets expect: position,
        // uv, colour with alpha fixed at 1, then the seed and three zeros.
        buf.put(ox + ux * cu + vx * cv).put(oy + uy * cu + vy * cv).put(oz + uz * cu + vz * cv);
        buf.put(cu).put(cv);
        buf.put(r).put(g).put(b).put(1f);
        buf.put(seed).put(0).put(0).put(0);
    }

    // ---- particles ----------------------------------------------------------------------

    static int buildParticles(float[] snap, int nHoles, int count, Matrix4f view,
                              float ex, float ey, float ez) {
        // Reads particles after the whole hole block; per particle: position 0–2, velocity 3–5,
        // size 6, rgb 7–9, alpha 10, type 11. Returns six vertices per particle.
        ensure(count * 6 * VERT);
        // Billboard basis for camera-facing quads: right and up in world space.
        float rx = view.m00(), ry = view.m10(), rz = view.m20();
        float upx = view.m01(), upy = view.m11(), upz = view.m21();
        int off = 2 + nHoles * ImpactEffects.HOLE_FLOATS;
        for (int p = 0; p < count; p++, off += ImpactEffects.PARTICLE_FLOATS) {
            float px = snap[off], py = snap[off + 1], pz = snap[off + 2];
            float size = snap[off + 6];
            float type = snap[off + 11];
            float ax, ay, az, sx, sy, sz; // the quad's two half-axes
            // The type travels as a float; the cast here truncates, while the shaders round with
            // +0.5.
            int t = (int) type;
            if (t == ImpactEffects.P_SPARK || t == ImpactEffects.P_SPLINTER) {
                // Sparks and splinters align to their velocity; sparks stretch with speed,
                // splinters with their size.
                float vx = snap[off + 3], vy = snap[off + 4], vz = snap[off + 5];
                float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
                // With near-zero velocity the streak points along camera up and len becomes 1, so
                // a resting spark still gets a half-length of 0.012 + 0.018 = 0.03.
                if (len < 1e-4f) {
                    vx = upx;
                    vy = upy;
                    vz = upz;
                    len = 1f;
                }
                vx /= len;
                vy /= len;
                vz /= len;
                // len is still the raw speed, since only the components were divided. Example: a
                // spark at speed 5 gets 0.012 + 5·0.018 = 0.102; at speed 20 the 0.372 is capped
                // to 0.25. A splinter of size 0.02 gets 0.07.
                float stretch = t == ImpactEffects.P_SPARK ? Math.min(0.25f, 0.012f + len * 0.018f) : size * 3.5f;
                // Across the flight, facing the camera.
                float cx = ex - px, cy = ey - py, cz = ez - pz;
                // Flight direction × (eye − position) is perpendicular to both the flight line and
                // the line of sight, so the streak's width lies across the view.
                float crx = vy * cz - vz * cy, cry = vz * cx - vx * cz, crz = vx * cy - vy * cx;
                float cl = (float) Math.sqrt(crx * crx + cry * cry + crz * crz);
                // The cross product vanishes when the particle moves straight toward or away from
                // the eye; camera right stands in then.
                if (cl < 1e-5f) {
                    crx = rx;
                    cry = ry;
                    crz = rz;
                    cl = 1f;
                }
                // Half-width across the flight: a fixed 0.006 for sparks, 0.6 × size for
                // splinters.
                float acr = t == ImpactEffects.P_SPARK ? 0.006f : size * 0.6f;
                ax = vx * stretch;
                ay = vy * stretch;
                az = vz * stretch;
                sx = crx / cl * acr;
                sy = cry / cl * acr;
                sz = crz / cl * acr;
            } else {
                // Any other type is a square billboard of half-size size along camera right and
                // up.
                ax = rx * size;
                ay = ry * size;
                az = rz * size;
                sx = upx * size;
                sy = upy * size;
                sz = upz * size;
            }
            float r = snap[off + 7], g = snap[off + 8], b = snap[off + 9];
            float alpha = snap[off + 10];
            // uv.x runs along the first axis (the flight line for streaks) and uv.y across it; the
            // spark and splinter shaders rely on that orientation.
            pcorner(px, py, pz, ax, ay, az, sx, sy, sz, -1, -1, r, g, b, alpha, type);
            pcorner(px, py, pz, ax, ay, az, sx, sy, sz, 1, -1, r, g, b, alpha, type);
            pcorner(px, py, pz, ax, ay, az, sx, sy, sz, 1, 1, r, g, b, alpha, type);
            pcorner(px, py, pz, ax, ay, az, sx, sy, sz, -1, -1, r, g, b, alpha, type);
            pcorner(px, py, pz, ax, ay, az, sx, sy, sz, 1, 1, r, g, b, alpha, type);
            pcorner(px, py, pz, ax, ay, az, sx, sy, sz, -1, 1, r, g, b, alpha, type);
        }
        return count * 6;
    }

    private static void pcorner(float px, float py, float pz, float ax, float ay, float az,
                                float sx, float sy, float sz, float cu, float cv,
                                float r, float g, float b, float a, float type) {
        buf.put(px + ax * cu + sx * cv).put(py + ay * cu + sy * cv).put(pz + az * cu + sz * cv);
        buf.put(cu).put(cv);
        buf.put(r).put(g).put(b).put(a);
        buf.put(type).put(0).put(0).put(0);
    }

    // ---- plumbing -----------------------------------------------------------------------

    private static void toggle(int cap, boolean on) {
        if (on) GL33.glEnable(cap);
        else GL33.glDisable(cap);
    }

    /**
     * Compiles one shader; on failure deletes it and throws its info log as an
     * IllegalStateException, which ends in draw's catch.
     */
    private static int shader(int type, String src) {
        int s = GL33.glCreateShader(type);
        GL33.glShaderSource(s, src);
        GL33.glCompileShader(s);
        if (GL33.glGetShaderi(s, GL33.GL_COMPILE_STATUS) == 0) {
            String log = GL33.glGetShaderInfoLog(s);
            GL33.glDeleteShader(s);
            throw new IllegalStateException(log);
        }
        return s;
    }

    private static int program(String vs, String fs) {
        int v = shader(GL33.GL_VERTEX_SHADER, vs);
        int f = shader(GL33.GL_FRAGMENT_SHADER, fs);
        int p = GL33.glCreateProgram();
        GL33.glAttachShader(p, v);
        GL33.glAttachShader(p, f);
        // Locations must be bound before linking to take effect; fixing them at 0–3 lets the one
        // VAO serve both programs.
        GL33.glBindAttribLocation(p, 0, "pos");
        GL33.glBindAttribLocation(p, 1, "uv");
        GL33.glBindAttribLocation(p, 2, "col");
        GL33.glBindAttribLocation(p, 3, "extra");
        GL33.glLinkProgram(p);
        // Shaders may be deleted once linked; GL keeps them alive while they stay attached to the
        // program.
        GL33.glDeleteShader(v);
        GL33.glDeleteShader(f);
        if (GL33.glGetProgrami(p, GL33.GL_LINK_STATUS) == 0) {
            String log = GL33.glGetProgramInfoLog(p);
            GL33.glDeleteProgram(p);
            throw new IllegalStateException(log);
        }
        return p;
    }

    private static void initGL() {
        // A non-zero holeProgram means setup has already run.
        if (holeProgram != 0) return;
        String common = "#version 330 core\n";
        // Both vertex shaders just pass the attributes through and transform the world-space
        // position by vp.
        String holeVs = common
                + "uniform mat4 vp;\n"
                + "in vec3 pos;\nin vec2 uv;\nin vec4 col;\nin vec4 extra;\n"
                + "out vec2 vUv;\nout vec4 vCol;\nout vec4 vExtra;\n"
                + "void main(){\n  vUv = uv;\n  vCol = col;\n  vExtra = extra;\n"
                + "  gl_Position = vp * vec4(pos, 1.0);\n}\n";
        // The hole outputs a grey multiplier that is blended as dst * src * 2 into the shot
        // surface: 0.5 is neutral, darker shades the surface, lighter brightens it.
        //   vCol:   x = material family, y = fade, z = core radius
        //   vExtra: x = noise seed
        String holeFs = common
                + "in vec2 vUv;\nin vec4 vCol;\nin vec4 vExtra;\nout vec4 color;\n"
                + "float hash(vec2 p){ return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }\n"
                + "float noise(vec2 p){\n"
                + "  vec2 i = floor(p), f = fract(p);\n"
                + "  f = f * f * (3.0 - 2.0 * f);\n"
                + "  return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x), mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);\n}\n"
                + "void main(){\n"
                + "  int family = int(vCol.x + 0.5);\n"
                + "  float fade = vCol.y;\n"
                + "  float core = vCol.z;\n"
                + "  float seed = vExtra.x;\n"
                + "  vec2 q = vUv;\n"
                + "  float r = length(q);\n"
                + "  if (r > 1.0) discard;\n"
                + "  float ang = atan(q.y, q.x);\n"
                + "  float ring = noise(vec2(ang * 2.5 + seed, seed * 0.37));\n"
                + "  float fine = noise(q * 9.0 + seed);\n"
                + "  float speck = noise(q * 23.0 + seed * 1.7);\n"
                + "  float c = core * (0.8 + 0.4 * fine);\n"
                + "  float m = 0.5;\n"
                + "  if (family == 0) {             // masonry: dark hole, shadowed crater, chipped lighter lip, soot speckles\n"
                + "    float jag = noise(vec2(ang * 7.0 + seed, seed * 1.3));\n"
                + "    float edge = 0.55 + 0.3 * ring + 0.15 * jag;\n"
                + "    if (r < c) m = 0.05;\n"
                + "    else if (r < edge) {\n"
                + "      float t = (r - c) / max(0.001, edge - c);\n"
                + "      m = 0.34 + 0.24 * smoothstep(0.0, 0.6, t) + 0.12 * (fine - 0.5) - 0.1 * step(0.74, speck);\n"
                + "      m = mix(m, 0.5, smoothstep(0.75, 1.0, t));\n    }\n"
                + "  } else if (family == 1) {      // wood: hole, singed rim, splinter fibres along the grain\n"
                + "    vec2 g = vec2(cos(seed), sin(seed));\n"
                + "    float along = abs(dot(q, g)), across = abs(dot(q, vec2(-g.y, g.x)));\n"
                + "    if (r < c) m = 0.05;\n"
                + "    else if (r < c * 1.6) m = 0.34;\n"
                + "    else {\n"
                + "      float fibre = step(0.55, noise(vec2(along * 3.0, across * 40.0) + seed));\n"
                + "      float reach = 0.35 + 0.65 * noise(vec2(across * 18.0, seed));\n"
                + "      if (along < reach && across < 0.45) m = mix(0.5, 0.64, fibre * (1.0 - along / max(0.01, reach)));\n"
                + "    }\n"
                + "  } else if (family == 2) {      // metal: clean punched hole, bright rim, darker scorch\n"
                + "    if (r < c) m = 0.03;\n"
                + "    else if (r < c * 1.25) m = 0.68;\n"
                + "    else if (r < c * 2.2 + 0.25 * ring) m = mix(0.42, 0.5, (r - c * 1.25) / max(0.001, c * 0.95 + 0.25 * ring));\n"
                + "  } else if (family == 3) {      // earth: a soft dark divot\n"
                + "    float edge = 0.6 + 0.4 * ring;\n"
                + "    m = mix(0.28, 0.5, smoothstep(0.1, edge, r)) + 0.04 * (fine - 0.5);\n"
                + "  } else if (family == 6) {      // ceramic: hole, chips and radial cracks\n"
                + "    if (r < c) m = 0.08;\n"
                + "    else if (r < c * 1.8) m = 0.62;\n"
                + "    else {\n"
                + "      float spokes = abs(fract(ang * 0.954 + ring * 0.5 + seed) - 0.5);\n"
                + "      m = spokes < 0.02 * (1.0 - r) ? 0.3 : 0.5;\n    }\n"
                + "  } else {                       // fabric, carpet, plastic, rubber\n"
                + "    if (r < c) m = 0.1;\n"
                + "    else if (r < c * 1.7) m = 0.42;\n  }\n"
                + "  m = mix(0.5, m, fade);\n"
                + "  color = vec4(vec3(m), 1.0);\n}\n";

        // Same text as holeVs; only the fragment stages differ.
        String partVs = common
                + "uniform mat4 vp;\n"
                + "in vec3 pos;\nin vec2 uv;\nin vec4 col;\nin vec4 extra;\n"
                + "out vec2 vUv;\nout vec4 vCol;\nout vec4 vExtra;\n"
                + "void main(){\n  vUv = uv;\n  vCol = col;\n  vExtra = extra;\n"
                + "  gl_Position = vp * vec4(pos, 1.0);\n}\n";
        // extra.x = type; vCol = rgb, alpha.
        String partFs = common
                + "in vec2 vUv;\nin vec4 vCol;\nin vec4 vExtra;\nout vec4 color;\n"
                + "void main(){\n"
                + "  int type = int(vExtra.x + 0.5);\n"
                + "  float r2 = dot(vUv, vUv);\n"
                + "  if (type == 0) {               // dust: soft puff\n"
                + "    if (r2 > 1.0) discard;\n"
                + "    float a = vCol.a * pow(1.0 - r2, 2.0);\n"
                + "    color = vec4(vCol.rgb * a, a);\n"
                + "  } else if (type == 2) {        // spark: hot additive streak\n"
                + "    float across = 1.0 - abs(vUv.y);\n"
                + "    float along = 1.0 - abs(vUv.x);\n"
                + "    float glow = across * across * along;\n"
                + "    color = vec4(vCol.rgb * glow * vCol.a, 0.0);\n"
                + "  } else if (type == 4) {        // glass glint: small additive star\n"
                + "    float s = max(0.0, 1.0 - abs(vUv.x) * abs(vUv.y) * 8.0 - r2 * 0.6);\n"
                + "    color = vec4(vCol.rgb * s * vCol.a * 0.8, 0.0);\n"
                + "  } else if (type == 3) {        // splinter: tapered sliver\n"
                + "    float w = 1.0 - abs(vUv.x);\n"
                + "    if (abs(vUv.y) > w) discard;\n"
                + "    float a = vCol.a;\n"
                + "    color = vec4(vCol.rgb * a, a);\n"
                + "  } else {                       // chip: small rough fragment\n"
                + "    if (r2 > 0.9) discard;\n"
                + "    float a = vCol.a;\n"
                + "    color = vec4(vCol.rgb * a, a);\n  }\n}\n";

        // A compile or link error in either program throws here, before any vertex state is
        // created.
        holeProgram = program(holeVs, holeFs);
        partProgram = program(partVs, partFs);

        vao = GL33.glGenVertexArrays();
        vbo = GL33.glGenBuffers();
        GL33.glBindVertexArray(vao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        // Stride 13·4 = 52 bytes, with offsets 0, 12, 20 and 36 bytes matching the put order in
        // corner and pcorner. Each pointer records vbo as its source because vbo is bound while it
        // is set.
        int stride = VERT * 4;
        GL33.glEnableVertexAttribArray(0);
        GL33.glVertexAttribPointer(0, 3, GL33.GL_FLOAT, false, stride, 0L);
        GL33.glEnableVertexAttribArray(1);
        GL33.glVertexAttribPointer(1, 2, GL33.GL_FLOAT, false, stride, 3 * 4L);
        GL33.glEnableVertexAttribArray(2);
        GL33.glVertexAttribPointer(2, 4, GL33.GL_FLOAT, false, stride, 5 * 4L);
        GL33.glEnableVertexAttribArray(3);
        GL33.glVertexAttribPointer(3, 4, GL33.GL_FLOAT, false, stride, 9 * 4L);
    }

    /**
     * Not instantiable; all state is static.
     */
    private ImpactDraw() {
    }
}
