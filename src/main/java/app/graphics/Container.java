package app.graphics;

/**
 * What a Screen holds as its content.
 */
public class Container
{
}
