/**
 * Updatable is an interface that mandates a function 
 * updates the changed state of the object.
 * 
 *
 */
public interface Updatable {

	   /**
	    * Performs an update on the object.
	    * 
	    */
	    public void update();
	    
}
