/*
 * Holds a scene name with two Long keys, _id and id, each set separately; unlike its neighbouring
 * classes it does not implement Serializable.
 */
package net.torlevia.tcc.model;

public class SmartThingsScene {
    private Long _id;

    private Long id;

    private String sceneName;

    public Long getId() {
        return id;
    }

    public String getSceneName() {
        return sceneName;
    }

    public Long get_id() {
        return _id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void set_id(Long id) {
        this._id = id;
    }
}
