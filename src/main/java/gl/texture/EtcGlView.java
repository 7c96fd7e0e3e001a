/*
 * Draws an ETC2 RGBA file as a textured quad filling a transparent GL ES 3 view, and renders only
 * on request. Paths move between the view and its renderer through renderer.loaded under the
 * view's monitor, in the same way as BitmapGlView. setPath hands a path over only while no load is
 * pending, and each frame's end clears the flag and hands over the view's path if it changed. Each
 * frame reads the whole file and takes the width and height from its 16-byte header. It then
 * uploads the remaining bytes as compressed level-0 data to a new texture.
 */
package gl.texture;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.AppUtils;

import gl.texture.base.GlBaseView;

import org.apache.commons.io.IOUtils;

public class EtcGlView extends GlBaseView implements OverlayView
{
    /**
     * Latest requested path; unlike BitmapGlView's it is not volatile, and the renderer reads it
     * inside the view's monitor.
     */
    public String path = null;

    public EtcRenderer renderer = null;

    public EtcGlView( Context context, String path )
    {
        super( context );
        this.path = path;
        setOpaque( false );

        // The transparent background is only set before API level 24.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
            setBackgroundColor( Color.TRANSPARENT );

        // An ES 3 context is needed for the #version 300 es shaders and the GLES30 calls.
        setEGLContextClientVersion( 3 );
        setEglConfig( 8, 8, 8, 8, 16, 0 );
        getContext();
        renderer = new EtcRenderer();
        renderer.path = path;
        renderer.loaded = true;
        setRenderer( renderer );
        setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
    }

    @Override
    public synchronized void setPath( String p )
    {
        path = p;
        if ( renderer == null )
            return;

        if ( renderer.loaded == false )
        {
            renderer.loaded = true;
            renderer.path = path;

            if ( renderer.loaded )
                EtcGlView.super.renderIfReady();
        }
    }

    @Override
    public void renderIfReady()
    {
        // Frame requests are dropped unless a handed-over path is waiting to be drawn.
        if ( renderer.loaded )
            super.renderIfReady();
    }

    public class EtcRenderer implements GlRenderer
    {
        public String path = null;

        /**
         * True from a hand-off until the end of the frame that draws it.
         */
        public Boolean loaded = false;
        public int program, viewWidth, viewHeight, textureId = -1, textureLocation;
        public int[] textureIds = new int[1];

        // Interleaved x, y, z, u, v per vertex
        public final float[] vertices = {
                -1.0f,  1.0f, 0.0f,   0.0f, 0.0f,
                -1.0f, -1.0f, 0.0f,   0.0f, 1.0f,
                1.0f, -1.0f, 0.0f,   1.0f, 1.0f,
                1.0f,  1.0f, 0.0f,   1.0f, 0.0f,
        };
        public final short[] indices = {0, 1, 2, 0, 2, 3};
        public FloatBuffer vertexBuffer;
        public ShortBuffer indexBuffer;

        public EtcRenderer()
        {
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(vertices).position(0);
            indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            indexBuffer.put(indices).position(0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // The layout locations fix a_position at 0 and a_texCoord at 1 inside the shader, so
            // no glBindAttribLocation is needed before linking.
            String scriptVertex =
                            "#version 300 es              \t\t\t\t\n" +
                            "layout(location = 0) in vec4 a_position;   \n" +
                            "layout(location = 1) in vec2 a_texCoord;   \n" +
                            "out vec2 v_texCoord;     \t  \t\t\t\t\n" +
                            "void main()                  \t\t\t\t\n"+
                            "{                            \t\t\t\t\n"+
                            "   gl_Position = a_position; \t\t\t\t\n"+
                            "   v_texCoord = a_texCoord;  \t\t\t\t\n"+
                            "}                            \t\t\t\t\n";

            String scriptFragment =
                            "#version 300 es                                     \n" +
                            "precision mediump float;                            \n" +
                            "in vec2 v_texCoord;                            \t \n" +
                            "layout(location = 0) out vec4 outColor;             \n" +
                            "uniform sampler2D s_texture;                        \n" +
                            "void main()                                         \n" +
                            "{                                                   \n" +
                            "  outColor = texture( s_texture, v_texCoord );      \n" +
                            "}                                                   \n";

            int[] linkStatus = new int[1];

            // Compile script
            int nVertexShader    = AppUtils.compileShaderGles3( GLES30.GL_VERTEX_SHADER,   scriptVertex );
            int nFragmentShader = 0;
            int nProgram = 0;
            if ( nVertexShader != 0 )
            {
                nFragmentShader = AppUtils.compileShaderGles3( GLES30.GL_FRAGMENT_SHADER, scriptFragment );
                // A failed fragment shader also deletes the vertex shader, leaving both at 0 so no
                // program is created.
                if ( nFragmentShader == 0 )
                {
                    GLES30.glDeleteShader( nVertexShader );
                    nVertexShader = 0;
                }
            }

            // Link script
            if ( nVertexShader != 0 && nFragmentShader != 0 )
            {
                nProgram = GLES30.glCreateProgram();
                if ( nProgram != 0 )
                {
                    GLES30.glAttachShader( nProgram, nVertexShader );
                    GLES30.glAttachShader( nProgram, nFragmentShader );
                    GLES30.glLinkProgram( nProgram );
                    GLES30.glGetProgramiv ( nProgram, GLES30.GL_LINK_STATUS, linkStatus, 0 );
                    if ( linkStatus[0] == GLES30.GL_FALSE )
                    {
                        Log.e( "PSCESShaderGLES3", "Error linking program:" );
                        Log.e( "PSCESShaderGLES3", GLES30.glGetProgramInfoLog ( nProgram ) );
                        GLES30.glDeleteProgram( nProgram );
                        nProgram = 0;
                    }
                    else
                    {
                        // The shaders remain attached after linking, so they can be flagged for
                        // deletion now.
                        GLES30.glDeleteShader( nVertexShader );
                        GLES30.glDeleteShader( nFragmentShader );
                    }
                }
            }

            // program is 0 whenever compiling, creating or linking failed.
            program = nProgram;

            textureLocation = GLES30.glGetUniformLocation( program, "s_texture" );

            GLES30.glClearColor( 0.0f, 0.0f, 0.0f, 0.0f );
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            // One read of the path serves the whole frame.
            String p = path;

            if ( p == null )
            {
                // No path: nothing is drawn, the load ends and the view's path, if set, is handed
                // over again.
                synchronized ( EtcGlView.this )
                {
                    loaded = false;
                    if ( EtcGlView.this.path != null )
                        EtcGlView.this.setPath( EtcGlView.this.path );
                }
                return;
            }

            if ( textureId != -1 )
            {
                // Frees the texture made by the previous frame; textureIds[0] still holds its
                // name.
                GLES30.glDeleteTextures( 1, textureIds, 0 );
            }

            String path = p;
            // Create a new texture object in memory and bind it
            GLES20.glGenTextures( 1, textureIds, 0 );
            int texId = textureIds[0];
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texId );

            // Set filtering
            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );

            // Set wrapping mode
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );

            final int GL_COMPRESSED_RGBA8_ETC2_EAC = 0x9278;

            InputStream is = null;
            // A file that cannot be opened is logged and is stays null, so the upload is skipped,
            // but the frame still draws with the new texture that received no data.
            try
            {
                is = new FileInputStream(new File(path));
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }

            if ( is != null )
            {
                try
                {
                    byte[] buf = IOUtils.toByteArray(is);
                    final int savedPos = 16;
                    // The whole file goes into a direct buffer positioned at 16, so the upload
                    // starts at the first byte after the header and is buf.length - 16 bytes long.
                    // Example: a 65552-byte file gives 65536 bytes, which is 64 by 64 blocks of 16
                    // bytes, the ETC2 RGBA8 size for 256 by 256 pixels.
                    ByteBuffer byteBuf = ByteBuffer.allocateDirect(buf.length)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    byteBuf.put(buf).position(savedPos);

                    // 16-byte header; width and height are big-endian shorts at offsets 12 and 14
                    ByteBuffer headerBuf = ByteBuffer.allocateDirect(savedPos)
                            .order(ByteOrder.BIG_ENDIAN);
                    // A separate big-endian copy of the header makes getShort read the most
                    // significant byte first: bytes 0x01 0x00 at offset 12 give a width of 256.
                    // getShort is signed, so sizes above 32767 come out negative.
                    headerBuf.put(buf, 0, savedPos).position(0);
                    GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                            GL_COMPRESSED_RGBA8_ETC2_EAC,
                            headerBuf.getShort(12), headerBuf.getShort(14),
                            0, buf.length - savedPos, byteBuf);
                }
                catch( Exception e )
                {
                    // Read and upload failures are logged, including a file shorter than 16 bytes;
                    // the frame goes on and draws.
                    Log.e( "load ETC2", "Could not load ETC2 texture: " + e );
                }
                finally
                {
                    try
                    {
                        is.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // Recorded even when the upload failed, so the next frame still deletes this texture.
            textureId = texId;

            // Set the view port
            GLES30.glViewport( 0, 0, viewWidth, viewHeight );

            // Clear the color buffer
            GLES30.glClear( GLES30.GL_COLOR_BUFFER_BIT );

            // Cause the program to use the shader.
            GLES30.glUseProgram(program);

            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

            // Position and texture coordinates.
            vertexBuffer.position(0);
            int coordsPerVertex = 3;
            // Each vertex spans 20 bytes; position 3 starts the texture coordinates 12 bytes in.
            int stride = 5 * 4;
            GLES30.glVertexAttribPointer(0, coordsPerVertex, GLES30.GL_FLOAT, false, stride, vertexBuffer);
            vertexBuffer.position(3);
            GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, stride, vertexBuffer);

            // Enable the arrays.
            GLES30.glEnableVertexAttribArray(0);
            GLES30.glEnableVertexAttribArray(1);

            // Bind the texture to this unit.
            GLES30.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

            // Tell the texture uniform sampler to use this texture in the scripting stage of that unit.
            GLES30.glUniform1i(textureLocation, 0);

            GLES30.glDrawElements(GLES30.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

            synchronized ( EtcGlView.this )
            {
                // Clearing the flag lets the next setPath hand its path over.
                EtcGlView.this.renderer.loaded = false;
                // The path changed while drawing: load the newest one
                if ( !path.equals(EtcGlView.this.path) )
                {
                    EtcGlView.this.setPath(EtcGlView.this.path);
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            // Kept for the viewport set by the next drawn frame.
            viewWidth = width;
            viewHeight = height;
        }
    }
}
