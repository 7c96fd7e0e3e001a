/*
 * Turns an SVG-style path data string into an android.graphics.Path in one pass. parsePath walks
 * the string with a PathTokenizer. At each step it either reads a command letter or repeats the
 * previous command when a number follows. For each segment it reads the arguments, makes relative
 * coordinates absolute against the current point, and appends a line, curve or arc to the Path. It
 * tracks the current point, the start of the subpath for Z, and the last control point that S and
 * T reflect. Arcs are converted from end-point form to a center and angles using the static
 * rectangle and matrices, which every call reuses.
 */
package app.graphics.svg;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class PathParser {
    /**
     * Reused by every arc segment of every parsePath call instead of allocating one per arc; being
     * static, it is shared by all callers at once.
     */
    public static final RectF arcRect = new RectF();
    /**
     * Rotates by the arc's x-axis rotation and then moves to the arc's center; reset and rebuilt
     * for each rotated arc.
     */
    public static final Matrix matrix = new Matrix();
    /**
     * Filled by matrix.invert for each rotated arc.
     */
    public static final Matrix inverseMatrix = new Matrix();

    /**
     * Takes the difference between atan2(ux, uy) and atan2(vx, vy) in degrees; Java's % keeps the
     * sign, so results lie strictly between -360 and 360. Example: vectorAngle(1, 0, 0, 1) is 90 -
     * 0 = 90.
     */
    public static float vectorAngle(float ux, float uy, float vx, float vy) {
        return (float) Math.toDegrees(Math.atan2(ux, uy) - Math.atan2(vx, vy)) % 360.0f;
    }

    /**
     * Returns null for a null string and an empty Path for an empty string; characters that are
     * not commands are consumed and draw nothing.
     */
    public static Path parsePath(String path) {
        if (path == null) {
            return null;
        }
        int n = path.length();
        PathTokenizer tokenizer = new PathTokenizer(path, 0);
        tokenizer.skipWhitespace();
        Path p = new Path();
        // Stays '\0' until the first letter. '\0' matches neither the M/m check nor the repeatable
        // list, so a leading number is consumed one character at a time as an unknown command.
        char command = '\0';
        float currentX = 0.0f;
        float currentY = 0.0f;
        // Holds the second control point of the last C or S, or the control point of the last Q or
        // T; after any other command it equals the current point.
        float lastControlX = 0.0f;
        float lastControlY = 0.0f;
        // Start of the current subpath, set by M/m and returned to by Z/z.
        float subpathStartX = 0.0f;
        float subpathStartY = 0.0f;
        while (tokenizer.position < n) {
            char ch = path.charAt(tokenizer.position);
            boolean isNumber = ch == '+' || ch == '-' || ch == '.' || (ch >= '0' && ch <= '9');
            // Command restored after this segment; numbers following M/m repeat as L/l
            char nextCommand;
            // Example: with "M10 10 20 20", the first pair runs as M and the second as L, because
            // command drops from 'M' to 'L' for this pass only.
            if (isNumber && (command == 'm' || command == 'M')) {
                nextCommand = command;
                command--;
            } else if (isNumber && "lhvcsqta".indexOf(Character.toLowerCase(command)) >= 0) {
                nextCommand = command;
            } else {
                // A letter, or any other character, starts a new command and is consumed here,
                // leaving the tokenizer on the command's first argument.
                tokenizer.advance();
                command = ch;
                nextCommand = command;
            }
            // C, Q, S and T keep their control point for a following S or T
            boolean keepControlPoint = false;
            switch (command) {
                case 'A':
                case 'a': {
                    float rx = tokenizer.nextFloat();
                    float ry = tokenizer.nextFloat();
                    float rotation = tokenizer.nextFloat();
                    tokenizer.skipWhitespace();
                    // Each flag is a single character turned into its digit value by subtracting
                    // '0', not a float.
                    int largeArc = tokenizer.current - 48;
                    tokenizer.current = tokenizer.nextChar();
                    tokenizer.skipSeparator();
                    tokenizer.skipWhitespace();
                    int sweep = tokenizer.current - 48;
                    tokenizer.current = tokenizer.nextChar();
                    tokenizer.skipSeparator();
                    float arcEndX = tokenizer.nextFloat();
                    float arcEndY = tokenizer.nextFloat();
                    // Relative arcs offset only the end point; the radii and rotation are never
                    // relative.
                    if (Character.isLowerCase(command)) {
                        arcEndX += currentX;
                        arcEndY += currentY;
                    }
                    // A zero radius turns the arc into a straight line to the end point. Identical
                    // end points draw nothing, but the current point is still updated below.
                    if (rx != 0.0f && ry != 0.0f) {
                        if (arcEndX != currentX || arcEndY != currentY) {
                            // Negative radii are used by their magnitude.
                            float rx2 = Math.abs(rx);
                            float ry2 = Math.abs(ry);
                            // Converts degrees to radians with a float pi.
                            double phi = 3.1415927f * rotation / 180.0f;
                            float sinPhi = (float) Math.sin(phi);
                            float cosPhi = (float) Math.cos(phi);
                            // Half the chord from the end to the start point; rotated by -phi
                            // below to give (x1p, y1p) in the ellipse's own axes.
                            float halfDx = (currentX - arcEndX) / 2.0f;
                            float halfDy = (currentY - arcEndY) / 2.0f;
                            float x1p = sinPhi * halfDy + cosPhi * halfDx;
                            float y1p = halfDy * cosPhi + -sinPhi * halfDx;
                            float x1p2 = x1p * x1p;
                            float y1p2 = y1p * y1p;
                            float rxSquared = rx2 * rx2;
                            float rySquared = ry2 * ry2;
                            // A lambda above 1 means no ellipse with these radii passes through
                            // both points. The 1.001 factor scales the radii slightly past the
                            // minimum so the square root below keeps a positive argument despite
                            // rounding. Example: lambda 4 doubles both radii.
                            float lambda = (y1p2 / rySquared + x1p2 / rxSquared) * 1.001f;
                            if (lambda > 1.0f) {
                                // radii too small for the end points: scale them up
                                float lambdaRoot = (float) Math.sqrt(lambda);
                                rx2 *= lambdaRoot;
                                ry2 *= lambdaRoot;
                                rxSquared = rx2 * rx2;
                                rySquared = ry2 * ry2;
                            }
                            float rxy1p = rxSquared * y1p2;
                            float rysx1p = rySquared * x1p2;
                            // Scale from the chord midpoint to the center in the rotated frame; it
                            // is negated when the large-arc and sweep flags are equal, which picks
                            // the center on the other side of the chord.
                            float coef = (float) Math.sqrt((rxSquared * rySquared - rxy1p - rysx1p) / (rxy1p + rysx1p))
                                    * (largeArc == sweep ? -1 : 1);
                            float cxp = coef * rx2 * y1p / ry2;
                            float cyp = -coef * ry2 * x1p / rx2;
                            // The center is rotated back by phi and shifted to the chord midpoint
                            // in path coordinates.
                            float cx = (currentX + arcEndX) / 2.0f + (cosPhi * cxp - sinPhi * cyp);
                            float cy = (currentY + arcEndY) / 2.0f + (cosPhi * cyp + sinPhi * cxp);
                            // Unit-circle vector from the center to the start point; the end
                            // point's vector is ((-x1p - cxp) / rx2, (-y1p - cyp) / ry2).
                            float vx = (x1p - cxp) / rx2;
                            float vy = (y1p - cyp) / ry2;
                            float startAngle = vectorAngle(1.0f, 0.0f, vx, vy);
                            float sweepAngle = vectorAngle(vx, vy, (-x1p - cxp) / rx2, (-y1p - cyp) / ry2);
                            // Sweep flag 0 forces a non-positive sweep and flag 1 a non-negative
                            // one, by adding or removing a full turn. Example: sweep 0 with 90
                            // becomes -270.
                            if (sweep == 0 && sweepAngle > 0.0f) {
                                sweepAngle -= 360.0f;
                            } else if (sweep != 0 && sweepAngle < 0.0f) {
                                sweepAngle += 360.0f;
                            }
                            // An unrotated ellipse can use an axis-aligned rectangle around the
                            // center directly.
                            if (rotation % 360.0f == 0.0f) {
                                arcRect.set(cx - rx2, cy - ry2, cx + rx2, cy + ry2);
                                p.arcTo(arcRect, startAngle, sweepAngle);
                            } else {
                                // draw the arc unrotated around the origin, then map it back
                                arcRect.set(-rx2, -ry2, rx2, ry2);
                                matrix.reset();
                                matrix.postRotate(rotation);
                                matrix.postTranslate(cx, cy);
                                matrix.invert(inverseMatrix);
                                // The inverse transforms the whole path built so far, so arcTo
                                // joins from the last point in the ellipse's frame. Transforming
                                // back by matrix then restores the earlier segments and places the
                                // new arc.
                                p.transform(inverseMatrix);
                                p.arcTo(arcRect, startAngle, sweepAngle);
                                p.transform(matrix);
                            }
                        }
                    } else {
                        p.lineTo(arcEndX, arcEndY);
                    }
                    currentX = arcEndX;
                    currentY = arcEndY;
                    break;
                }
                case 'C':
                case 'c': {
                    float x1 = tokenizer.nextFloat();
                    float y1 = tokenizer.nextFloat();
                    // The second control point stays in lastControl for a following S.
                    lastControlX = tokenizer.nextFloat();
                    lastControlY = tokenizer.nextFloat();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    // All relative points are offset from the segment's start point, not from each
                    // other.
                    if (Character.isLowerCase(command)) {
                        x1 += currentX;
                        lastControlX += currentX;
                        x += currentX;
                        y1 += currentY;
                        lastControlY += currentY;
                        y += currentY;
                    }
                    p.cubicTo(x1, y1, lastControlX, lastControlY, x, y);
                    currentX = x;
                    currentY = y;
                    keepControlPoint = true;
                    break;
                }
                case 'H':
                case 'h': {
                    float x = tokenizer.nextFloat();
                    if (Character.isLowerCase(command)) {
                        // Relative H moves only x, so y stays at currentY.
                        p.rLineTo(x, 0.0f);
                        currentX += x;
                    } else {
                        p.lineTo(x, currentY);
                        currentX = x;
                    }
                    break;
                }
                case 'L':
                case 'l': {
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (Character.isLowerCase(command)) {
                        p.rLineTo(x, y);
                        currentX += x;
                        currentY += y;
                    } else {
                        p.lineTo(x, y);
                        currentX = x;
                        currentY = y;
                    }
                    break;
                }
                case 'M':
                case 'm': {
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (Character.isLowerCase(command)) {
                        // For a relative move, the new subpath starts at the moved-to point.
                        subpathStartX = currentX + x;
                        subpathStartY = currentY + y;
                        p.rMoveTo(x, y);
                        currentX += x;
                        currentY += y;
                    } else {
                        p.moveTo(x, y);
                        currentX = x;
                        subpathStartX = currentX;
                        currentY = y;
                        subpathStartY = currentY;
                    }
                    break;
                }
                case 'Q':
                case 'q': {
                    // The single control point stays in lastControl for a following T.
                    lastControlX = tokenizer.nextFloat();
                    lastControlY = tokenizer.nextFloat();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (Character.isLowerCase(command)) {
                        lastControlX += currentX;
                        x += currentX;
                        lastControlY += currentY;
                        y += currentY;
                    }
                    p.quadTo(lastControlX, lastControlY, x, y);
                    currentX = x;
                    currentY = y;
                    keepControlPoint = true;
                    break;
                }
                case 'S':
                case 's': {
                    float x2 = tokenizer.nextFloat();
                    float y2 = tokenizer.nextFloat();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (Character.isLowerCase(command)) {
                        x2 += currentX;
                        x += currentX;
                        y2 += currentY;
                        y += currentY;
                    }
                    // first control point mirrors the previous one around the current point
                    float x1 = currentX * 2.0f - lastControlX;
                    float y1 = currentY * 2.0f - lastControlY;
                    // x2 becomes the point a later S or T reflects. C, S, Q and T share this pair,
                    // so an S after a Q reflects the Q's control point. Example: current point
                    // (10,10) and last control (5,0) give a first control of (15,20).
                    lastControlX = x2;
                    lastControlY = y2;
                    p.cubicTo(x1, y1, lastControlX, lastControlY, x, y);
                    currentX = x;
                    currentY = y;
                    keepControlPoint = true;
                    break;
                }
                case 'T':
                case 't': {
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (Character.isLowerCase(command)) {
                        x += currentX;
                        y += currentY;
                    }
                    // T reflects the previous control point to get its own and stores it, so a
                    // chain of T segments keeps reflecting; after a non-curve command the result
                    // is the current point.
                    lastControlX = currentX * 2.0f - lastControlX;
                    lastControlY = currentY * 2.0f - lastControlY;
                    p.quadTo(lastControlX, lastControlY, x, y);
                    currentX = x;
                    currentY = y;
                    keepControlPoint = true;
                    break;
                }
                case 'V':
                case 'v': {
                    float y = tokenizer.nextFloat();
                    if (Character.isLowerCase(command)) {
                        p.rLineTo(0.0f, y);
                        currentY += y;
                    } else {
                        p.lineTo(currentX, y);
                        currentY = y;
                    }
                    break;
                }
                case 'Z':
                case 'z':
                    // The explicit moveTo after closing makes the next command begin at the
                    // subpath start; e.g. after "M5 5 l10 0 z", a following l starts from (5,5).
                    p.close();
                    p.moveTo(subpathStartX, subpathStartY);
                    currentX = subpathStartX;
                    currentY = subpathStartY;
                    break;
                // Any other character, such as a stray digit, draws nothing.
                default:
                    break;
            }
            // Resetting the control point after a non-curve command makes a following S or T
            // reflect around the current point, which gives the current point itself.
            if (!keepControlPoint) {
                lastControlX = currentX;
                lastControlY = currentY;
            }
            // command goes back to M/m after a pair drawn as a line, so every further number pair
            // is also drawn as a line.
            tokenizer.skipWhitespace();
            command = nextCommand;
        }
        return p;
    }
}
