// Stand-in host: the real GL context (a hidden GLFW window, Mesa under Xvfb) and the stand-in item
// renderer, which draws an item as a 16x16 square of its colour (shaded top to bottom) into the bound
// framebuffer.
package standin.host;

import static org.lwjgl.opengl.GL11.*;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Gl {
    private static boolean ready;

    private Gl() {
    }

    public static boolean ready() {
        return ready;
    }

    /** Makes a hidden window's GL context current on this thread, when a display is there. */
    public static void open(World world) {
        if (System.getenv("DISPLAY") == null || !GLFW.glfwInit()) {
            Host.log("no display: no GL context, icon capture stays off");
            return;
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(world.guiWidth * 2, world.guiHeight * 2, "DroidBridge stand-in", 0L, 0L);
        if (window == 0L) {
            Host.log("no GL window: icon capture stays off");
            return;
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        glViewport(0, 0, world.guiWidth * 2, world.guiHeight * 2);
        ready = true;
        Host.log("GL context ready: " + glGetString(GL_RENDERER) + " / " + glGetString(GL_VERSION));
    }

    /** Draws a 16x16 square at GUI x,y through the current projection, modelview and viewport. */
    public static void drawGuiSquare(int x, int y, int argb) {
        if (!ready) {
            return;
        }
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        float[] projection = new float[16];
        float[] modelview = new float[16];
        glGetFloatv(GL_PROJECTION_MATRIX, projection);
        glGetFloatv(GL_MODELVIEW_MATRIX, modelview);
        World world = World.current();
        boolean identity = projection[0] == 1f && projection[5] == 1f && projection[12] == 0f && projection[13] == 0f;
        double[] a = identity ? guiToWindow(x, y, viewport, world) : project(x, y, modelview, projection, viewport);
        double[] b = identity ? guiToWindow(x + 16, y + 16, viewport, world) : project(x + 16, y + 16, modelview, projection, viewport);
        int left = (int) Math.round(Math.min(a[0], b[0]));
        int bottom = (int) Math.round(Math.min(a[1], b[1]));
        int width = (int) Math.round(Math.abs(b[0] - a[0]));
        int height = (int) Math.round(Math.abs(b[1] - a[1]));
        boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
        float[] clear = new float[4];
        glGetFloatv(GL_COLOR_CLEAR_VALUE, clear);
        glEnable(GL_SCISSOR_TEST);
        // The square is shaded row by row, from the item's colour at the top to 70% of it at the bottom.
        for (int row = 0; row < 16; row++) {
            int top = bottom + height - row * height / 16;
            int next = bottom + height - (row + 1) * height / 16;
            float shade = 1f - row * 0.02f;
            glScissor(left, next, width, top - next);
            glClearColor(((argb >> 16) & 255) / 255f * shade, ((argb >> 8) & 255) / 255f * shade, (argb & 255) / 255f * shade,
                    ((argb >>> 24) & 255) / 255f);
            glClear(GL_COLOR_BUFFER_BIT);
        }
        glClearColor(clear[0], clear[1], clear[2], clear[3]);
        if (!scissor) {
            glDisable(GL_SCISSOR_TEST);
        }
    }

    private static double[] guiToWindow(int x, int y, int[] viewport, World world) {
        double sx = viewport[2] / (double) world.guiWidth;
        double sy = viewport[3] / (double) world.guiHeight;
        return new double[]{viewport[0] + x * sx, viewport[1] + viewport[3] - y * sy};
    }

    private static double[] project(double x, double y, float[] mv, float[] p, int[] viewport) {
        double ex = mv[0] * x + mv[4] * y + mv[12];
        double ey = mv[1] * x + mv[5] * y + mv[13];
        double ez = mv[2] * x + mv[6] * y + mv[14];
        double ew = mv[3] * x + mv[7] * y + mv[15];
        double cx = p[0] * ex + p[4] * ey + p[8] * ez + p[12] * ew;
        double cy = p[1] * ex + p[5] * ey + p[9] * ez + p[13] * ew;
        double cw = p[3] * ex + p[7] * ey + p[11] * ez + p[15] * ew;
        return new double[]{viewport[0] + (cx / cw + 1) / 2 * viewport[2], viewport[1] + (cy / cw + 1) / 2 * viewport[3]};
    }
}
