/*
 * Draws an image file decoded with BitmapFactory as a textured quad filling a transparent GL ES 2
 * view, and renders only on request. The view and its renderer pass paths through renderer.loaded
 * under the view's monitor. setPath hands a path to the renderer only while no load is pending,
 * and the end of every frame clears the flag and calls setPath again if the view's path changed
 * meanwhile. A burst of path changes therefore ends with the latest one drawn. Each frame deletes
 * the previous texture, builds a new one from the file and draws it; the shader program is built
 * once per surface.
 */
package gl.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.AppUtils;

import gl.texture.base.GlBaseView;

public class BitmapGlView extends GlBaseView implements OverlayView
{
    public BitmapRenderer renderer = null;

    /**
     * Latest requested path, written by setPath and read on the GL thread at the end of each frame
     * to spot a newer request.
     */
    public volatile String path = null;

    public BitmapGlView( Context context, String path )
    {
        super( context );
        this.path = path;
        setOpaque( false );

        try
        {
            setBackgroundColor( Color.TRANSPARENT );
        } catch(Throwable t) {}

        setEGLContextClientVersion( 2 );
        setEglConfig( 8, 8, 8, 8, 16, 0 );
        getContext();
        renderer = new BitmapRenderer();
        renderer.path = path;
        // Starts as pending so the first frame draws the constructor's path; a setPath call before
        // that frame only records its path.
        renderer.loaded = true;
        setRenderer( renderer );
        // Frames are drawn only when requested, so each frame follows one hand-off of a path.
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
                BitmapGlView.super.renderIfReady();
        }
    }

    @Override
    public void renderIfReady()
    {
        // Frame requests are dropped unless a path has been handed over and not yet drawn.
        if ( renderer.loaded )
            super.renderIfReady();
    }

    public class BitmapRenderer implements GlRenderer
    {
        public volatile String path = null;

        /**
         * True from a hand-off in setPath, or from construction, until the end of the frame that
         * draws it.
         */
        public volatile Boolean loaded = false;
        /**
         * textureId -1 means no texture has been created yet; program stays 0 if building the
         * shaders failed.
         */
        public int program, viewWidth, viewHeight, textureId = -1, textureLocation;
        public int[] textureIds = new int[1];

        // Interleaved x, y, z, u, v per vertex
        public final float[] vertices = {
                -1.0f,  1.0f, 0.0f,   0.0f, 0.0f,
                -1.0f, -1.0f, 0.0f,   0.0f, 1.0f,
                1.0f, -1.0f, 0.0f,   1.0f, 1.0f,
                1.0f,  1.0f, 0.0f,   1.0f, 0.0f,
        };
        /**
         * Two triangles cover the quad: top-left, bottom-left, bottom-right and top-left,
         * bottom-right, top-right. Texture v is 0 at the top vertices, so the bitmap's first row
         * appears at the top.
         */
        public final short[] indices = {0, 1, 2, 0, 2, 3};
        public FloatBuffer vertexBuffer;
        public ShortBuffer indexBuffer;

        public BitmapRenderer()
        {
            // Direct native-order buffers are what the buffer forms of glVertexAttribPointer and
            // glDrawElements read: 20 floats take 80 bytes and 6 shorts take 12.
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(vertices).position(0);
            indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            indexBuffer.put(indices).position(0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            String scriptVertex =
                    "attribute vec4 a_position;                 \n" +
                    "attribute vec2 a_texCoord;                 \n" +
                    "varying vec2 v_texCoord;                   \n" +
                    "void main()                  \t\t\t\t\n"+
                    "{                            \t\t\t\t\n"+
                    "   gl_Position = a_position; \t\t\t\t\n"+
                    "   v_texCoord = a_texCoord;  \t\t\t\t\n"+
                    "}                            \t\t\t\t\n";

            String scriptFragment =
                    "precision mediump float;                               \n"+
                    "varying vec2 v_texCoord;                               \n"+
                    "uniform sampler2D s_texture;                           \n"+
                    "void main()                                            \n"+
                    "{                                                      \n"+
                    "  gl_FragColor = texture2D( s_texture, v_texCoord );   \n"+
                    "}                                                      \n";

            int[] linkStatus = new int[1];

            // Compile script
            int nVertexShader    = AppUtils.compileShaderGles2( GLES20.GL_VERTEX_SHADER,   scriptVertex );
            int nFragmentShader = 0;
            int nProgram = 0;
            if ( nVertexShader != 0 )
            {
                 nFragmentShader = AppUtils.compileShaderGles2( GLES20.GL_FRAGMENT_SHADER, scriptFragment );
                // When the fragment shader fails, the vertex shader is deleted and both handles
                // end as 0, so no program is linked.
                if ( nFragmentShader == 0 )
                {
                    GLES20.glDeleteShader( nVertexShader );
                    nVertexShader = 0;
                }
            }

            // Link script
            if ( nVertexShader != 0 && nFragmentShader != 0 )
            {
                nProgram = GLES20.glCreateProgram();
                if ( nProgram != 0 )
                {
                    GLES20.glAttachShader( nProgram, nVertexShader );
                    GLES20.glAttachShader( nProgram, nFragmentShader );
                    // Locations 0 and 1 are bound before linking so they match the attribute
                    // indices set in onDrawFrame.
                    GLES20.glBindAttribLocation( nProgram, 0, "a_position" );
                    GLES20.glBindAttribLocation( nProgram, 1, "a_texCoord" );
                    GLES20.glLinkProgram( nProgram );
                    GLES20.glGetProgramiv ( nProgram, GLES20.GL_LINK_STATUS, linkStatus, 0 );
                    if ( linkStatus[0] == GLES20.GL_FALSE )
                    {
                        Log.e( "PSCESShaderGLES3", "Error linking program:" );
                        Log.e( "PSCESShaderGLES3", GLES20.glGetProgramInfoLog ( nProgram ) );
                        GLES20.glDeleteProgram( nProgram );
                        nProgram = 0;
                    }
                    else
                    {
                        // After a successful link the shaders stay attached to the program, so
                        // they can be flagged for deletion now.
                        GLES20.glDeleteShader( nVertexShader );
                        GLES20.glDeleteShader( nFragmentShader );
                    }
                }
            }

            program = nProgram;

            textureLocation = GLES20.glGetUniformLocation( program, "s_texture" );

            // Alpha 0 in the clear colour leaves cleared areas transparent in the non-opaque view.
            GLES20.glClearColor( 0.0f, 0.0f, 0.0f, 0.0f );
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            // The renderer's path is read once so the whole frame works on one value.
            String p = path;

            if ( p == null )
            {
                // With no path nothing is drawn: the load ends and the view's current path, if
                // any, is handed over again.
                synchronized ( BitmapGlView.this )
                {
                    loaded = false;
                    if ( BitmapGlView.this.path != null )
                        BitmapGlView.this.setPath( BitmapGlView.this.path );
                }
                return;
            }

            if ( textureId != -1 )
            {
                // textureIds[0] still holds the last generated name, so the old texture is freed
                // before a new one is made and only one exists at a time.
                GLES20.glDeleteTextures( 1, textureIds, 0 );
            }

            String path = p;
            // Create a new texture object in memory and bind it
            GLES20.glGenTextures( 1, textureIds, 0 );
            int texId = textureIds[0];
            if ( texId != 0 )
            {
                // Load the bitmap
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled off keeps the file's own pixel size instead of scaling it for screen
                // density.
                options.inScaled = false;
                Bitmap bitmap = BitmapFactory.decodeFile( path, options );
                if ( bitmap == null )
                {
                    GLES20.glDeleteTextures( 1, textureIds, 0 );
                    textureId = -1;
                    GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
                    // The failed load ends here; a newer path is handed over, but the same failing
                    // path is not retried.
                    synchronized ( BitmapGlView.this )
                    {
                        BitmapGlView.this.renderer.loaded = false;
                        if ( !path.equals(BitmapGlView.this.path) )
                        {
                            BitmapGlView.this.setPath(BitmapGlView.this.path);
                        }
                    }
                    return;
                }
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texId );

                // Set filtering
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );

                // Load the bitmap into the bound texture.
                GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );

                // Recycle the bitmap, since its data has been loaded into OpenGL.
                bitmap.recycle();
            }

            if ( texId == 0 )
            {
                throw new RuntimeException( "Error loading texture: " + GLES20.glGetError() );
            }

            textureId = texId;

            // Set the view port
            GLES20.glViewport( 0, 0, viewWidth, viewHeight );

            // Clear the color buffer
            GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );

            // Cause the program to use the shader.
            GLES20.glUseProgram( program );

            GLES20.glEnable( GLES20.GL_BLEND );
            // Source-alpha blending lets transparent pixels of the image show the cleared,
            // transparent background.
            GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );

            // Position and texture coordinates.
            vertexBuffer.position(0);
            int coordsPerVertex = 3;
            // Each vertex is 5 floats of 4 bytes, a 20-byte stride; moving the buffer to position
            // 3 makes texture coordinates start 12 bytes in.
            int stride = 5 * 4;
            GLES20.glVertexAttribPointer(0, coordsPerVertex, GLES20.GL_FLOAT, false, stride, vertexBuffer);
            vertexBuffer.position(3);
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride, vertexBuffer);

            // Enable the arrays.
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glEnableVertexAttribArray(1);

            // Bind the texture to this unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

            // Tell the texture uniform sampler to use this texture in the scripting stage of that unit.
            GLES20.glUniform1i(textureLocation, 0);

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

            synchronized ( BitmapGlView.this )
            {
                // Clearing the flag is what lets the next setPath hand its path over; until then
                // setPath only stores it.
                BitmapGlView.this.renderer.loaded = false;
                // The path changed while drawing: load the newest one
                if ( !path.equals(BitmapGlView.this.path) )
                {
                    BitmapGlView.this.setPath(BitmapGlView.this.path);
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            // Stored for the viewport set at the start of the next drawn frame.
            viewWidth = width;
            viewHeight = height;
        }
    }

}
