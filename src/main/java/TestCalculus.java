/*
 * Times a loop of calls that evaluate 1+2+a+log(a) through a single Calculus, with a set to each
 * value from 32 to 999, and prints the elapsed milliseconds.
 */
import com.prisavex.basiclibrary.Calculus;
import com.prisavex.basiclibrary.Texts;
import com.prisavex.basiclibrary.XML;

public class TestCalculus {

	XML values = new XML("data") ;
	Calculus calculus = new Calculus();
	
	public void begin()
	{
		
		long t = System.currentTimeMillis() ;
		int n = Texts.integer("match") ;
		Texts.trace("n=" + n);
		for ( int i = 32 ; i < 1000 ; i++ ){
			setValue("a", i) ;
			// Calculus caches the compiled statement under the expression text, so only the first
			// pass builds it and later passes just rebind a.
			calculus.compute("1+2+a+log(a)", values) ;
			
		}
		System.out.println("time " + ( System.currentTimeMillis() - t));
	}
	
	
	public void setValue( String id , Object value )
	{
		values.setValue(id, value);
	}
	
	
	
	public static void main( String [] arg ) {
		
		TestCalculus t = new TestCalculus();
		t.begin();
		
	}
	
	
}
