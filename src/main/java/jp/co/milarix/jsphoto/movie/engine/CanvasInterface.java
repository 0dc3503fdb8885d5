/*
 * Drawing surface MovieEngine renders through, wrapping each picture in begin and end and
 * addressing images by path.
 */
package jp.co.milarix.jsphoto.movie.engine;

public interface CanvasInterface {

    void begin();
    void fillBlack();
    void setAlpha(float alpha);
    void end();

    void preload(String path);
    void unload(String path);

    void setScreenRect(MovieRect rect);

    void setActualSize(String path, MovieRect rect);

    void draw(String path, MovieMatrix mat);
}
