package app.review;

/**
 * Base of a deferred service task; ServiceUnbinder supplies the unbind step.
 */
public abstract class ServiceTask {
    public abstract void unbind();
}
