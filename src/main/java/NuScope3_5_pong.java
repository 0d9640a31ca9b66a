import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class NuScope3_5_pong extends PApplet {

NUScopeCommand ToPic;					// Data structure that holds the information to send to the microcontroller

int i, j, ii, iiusb, gotNewData;		// A few loop counters and flags
byte[] input_buffer = new byte[64];		// A temporary buffer for bytes to be read in from the microcontroller
byte[] output_buffer = new byte[65];	// Buffer for sending to microcontroller
byte[] output_packet = new byte[100];
int num, sendData, got13;
int PowerUsage = 0;					// Amount of power used so far
int powerBar = 0;					// Height of power graph bar
int DCount = 0;						// Count reported by the microcontroller
int DFreq = 0;						// Frequency reported by the microcontroller
int numInPacket;					// # of bytes placed in the outgoing packet
int[] dataA = new int[5000];				// Data buffers
int[] dataB = new int[5000];		
int[] dataD1 = new int[5000];		
int[] dataD2 = new int[5000];		
int[] dataD3 = new int[5000];		
int[] dataD4 = new int[5000];		
int[] rxBuffer = new int[8000];		// Receiving buffer of data bytes from microcontroller

int dataIndex=0;
int goTo=0;
int CallAquire=0;
int frame;
int readyToAsk = 0;
int stopAfterNextFill = 0;

int rxBufferIndex = 0;

int MAXDATALEN = 5000;
int dataPos;
Boolean sampling = false;

int posY1 = 0;
int posY2 = 0;

long lastPacketTime = 0;

PImage wildcat;
PFont font;

Boolean save_image = false;
Boolean saveData1=false;
Boolean saveData2=false;

float pvoltage1 = 0;

float ball_x;
float ball_y;
float ball_dir = 1;
float ball_size = 25;
float dy = 0;

int paddle_width = 10;
int paddle_height = 60;
int dist_wall = 15;

int score = 0;

public void setup() {
	size(700, 650);
  
	sendData=1;
	frame = 0;
	ToPic = new NUScopeCommand(					// Create 'ToPic' for sending data to the microcontroller
        1,										// Power is ON              (0=off, 1=on)
		0, 0,									//  Sensitivity on A and B
		1,										//  Number of data points
		5333,									//  Samples per second
		0, 0,									//  Function type, and function frequency
        0, 0,									//  Digital type, and digital frequency
		0, 0);									//  Trigger type, and trigger level
		
	openPic(0);

	// Clear out all data
	i=0;
	while(i<MAXDATALEN){
		dataA[i]=0;
		dataB[i]=0;
		dataD1[i]=0;
		dataD2[i]=0;
		dataD3[i]=0;
		dataD4[i]=0;

		i++;
	}
	
  	dataPos = 0;
  
	// Load images
	wildcat = loadImage( "wildcat_med.gif");
	font = loadFont( "Verdana-BoldItalic-38.vlw");

	rectMode(RADIUS);
	ellipseMode(RADIUS);
	noStroke();
	smooth();
	
	ball_y = height/2;
	ball_x = 1;
}

public void draw() {
	background(255);

	image(wildcat, 60, 50);

	textFont(font);
	text("UScope EMG PONG!", 142, 170);
	
	text("Score:", 142, 210);
	text(score, 280, 210);
	
	ball_x += ball_dir*3;
	ball_y += dy;
	
	// Ball passes the right window edge
	if(ball_x > width+ball_size) {
		// Restarting half a window off the left edge delays the next serve. The left-edge bounce
		// below needs ball_dir == -1, so a ball moving right passes through that check.
		ball_x = -width/2 - ball_size;
		ball_y = random(0, height);
		dy = 0;
		score -= 20;
	}
	
	// Map paddle
	float voltage1 = map(posY1, 1023, 512, 0, height);
	// rectMode(RADIUS) makes paddle_height a half-height, so this keeps the whole paddle inside
	// the window.
	float paddle_y = constrain(voltage1, paddle_height, height-paddle_height);
	
	// See if ball hits paddle
	if((ball_x+3) >= width-dist_wall-paddle_width-ball_size &&
		ball_x < width-dist_wall-paddle_width-ball_size+3 &&
		ball_y > paddle_y-paddle_height-ball_size &&
		ball_y < paddle_y+paddle_height+ball_size) {
			
		ball_dir *= -1;
		
		// If a new EMG signal has come in, move the ball in response
		if(voltage1 != pvoltage1) {
			// Half the paddle movement since the last frame, clamped to ±5 px per frame.
			dy = (voltage1-pvoltage1)/2;
			if(dy > 5) {
				dy = 5;
			}
			if(dy < -5) {
				dy = -5;
			}
		}
		score += 5;
	}
	
	// Ball hits left window edge
	if(ball_x < ball_size && ball_dir == -1) {
		ball_dir *= -1;
	}
	
	// Ball hits top or bottom of window
	if(ball_y > height-ball_size) {
		dy *= -1;
	}
	if(ball_y < ball_size) {
		dy *= -1;
	}
	
	// Draw ball
	fill(136, 18, 201);
	ellipse(ball_x, ball_y, ball_size, ball_size);
	
	// Draw paddle
	fill(153);
	rect(width-dist_wall, paddle_y, paddle_width, paddle_height);
	
	pvoltage1 = voltage1;
	
	// Draw graph area
	arrayCopy(dataA, 1, dataA, 0, width-1);
	dataA[width-1] = parseInt(paddle_y);
	
	fill(0);
	
	for(i=0; i<width; i++) {
		ellipse(i, dataA[i], 1, 1);
	}

	fill(0x80);
}

class NUScopeCommand {
	int PowerOn,SensA,SensB,NumDataPoints,gotNumDataPoints,SampleRate,FnType,FnFreq,DigType,DigFreq,TrigType,TrigLevel;
	
	NUScopeCommand( int Po, int Sa, int Sb, int Nd, int SR, int FnT, int FnF, int DT, int DF, int TT, int TL ) {
		PowerOn=Po;
		SensA=Sa;
		SensB=Sb;
		NumDataPoints=Nd;
		gotNumDataPoints=0;
		SampleRate=SR;
		FnType=FnT;
		FnFreq=FnF;
		DigType=DT;
		DigFreq=DF;
		TrigType=TT;
		TrigLevel=TL;
		
	}
}

/*
	openPic( devNum )

	devNum = USB product ID of the device
	Open the indicated USB device and start a USBListener to exchange data with it
*/

public final boolean	DEBUG=true;
HIDManager			mgr;
HIDDeviceInfo[] 	devs;
HIDDevice 			pic;
boolean				picConnected=false;
String				picPath="";
USBListener			usbEvent;

public void openPic( int devNum ) {
	ClassPathLibraryLoader.loadNativeHIDLibrary();
	try {
		mgr = HIDManager.getInstance();
	} catch( Exception e ) {
		e.printStackTrace();
		println("Failed to create HIDManager");
	}
	
	// Create a listener thread that exchanges data with the microcontroller
	usbEvent = new USBListener();
	
	println( "Attempting to Connect to PIC #"+devNum+"...");
	
	// Loop until the PIC connects
	while( picConnected == false ) {
		// Try to list out all the USB devices on the computer right now
		try {
			devs = mgr.listDevices();
		} catch( Exception e ) {
			e.printStackTrace();
			println("Cannot List Devices");
		}
		
		if(DEBUG) println("Devices:\n");
		
		// Try to see if we can find the microcontroller
		for (int i = 0; i < devs.length; i++) 
		{
			// Print this for debugging purposes only
			if (DEBUG) println(i + ".\t" + devs[i]);
			if (DEBUG) println("---------------------------------------------\n");
			
			// See if this device (i) is the microcontroller, by looking at the product and vendor IDs
			try {
				if (devs[i].getProduct_id() == devNum && devs[i].getVendor_id() == 1240)
				{
					pic = devs[i].open();
					
					if (pic != null) 
					{
						// Blocking mode makes pic.read wait for data, so the listener loop does
						// not spin.
						pic.enableBlocking();
						picConnected = true;
						if (DEBUG) println("Opened "+pic.getProductString());
						
						// Start by sending data to the microcontroller
						readyToAsk = 1;
					}
				}
			} 
			catch ( Exception e ) 
			{
				e.printStackTrace();
				println( "Can't open PIC" );
			}
		}
	}
	// Start the listener thread
	usbEvent.start();
	
} // openPic()

/* 

	USBListener()

	Background thread that sends requests to the microcontroller and reads its replies
*/

private  class USBListener extends Thread
{
	public void run() 
	{
		while(true) {
		if (picConnected)
		{
		try 
		{			
			// See if we need to send a packet to the microcontroller
			if( sendData==1 ) {
				//  Construct PC->Micro Packet
				output_packet[1]=parseByte(0);  // packet ID = 0 for PC->Micro communication
				// PowerOn goes in bit 6, SensA in bits 5..3 and SensB in bits 2..0; each value is
				// masked so an out-of-range value cannot spill into its neighbour.
				output_packet[2]=parseByte( (ToPic.PowerOn<<6)&0x40 | (ToPic.SensA<<3)&0x38 |(ToPic.SensB&0x7) );
				output_packet[3]=parseByte( (ToPic.NumDataPoints>>8)&0xff );
				output_packet[4]=parseByte( (ToPic.NumDataPoints)   &0xff );
				output_packet[5]=parseByte( (ToPic.SampleRate>>8)   &0xff );
				output_packet[6]=parseByte( (ToPic.SampleRate)      &0xff );
				output_packet[7]=parseByte( (ToPic.FnType)          &0xff );
				output_packet[8]=parseByte( (ToPic.FnFreq>>8)       &0xff );
				output_packet[9]=parseByte( (ToPic.FnFreq)          &0xff );
				output_packet[10]=parseByte( (ToPic.DigType)         &0xff );
				output_packet[11]=parseByte( (ToPic.DigFreq>>8)      &0xff );
				output_packet[12]=parseByte((ToPic.DigFreq)         &0xff );
				output_packet[13]=parseByte( (ToPic.TrigType)        &0xff );
				output_packet[14]=parseByte((ToPic.TrigLevel)       &0xff );
				output_packet[15]=parseByte( 0xff );                  //  Terminating byte = 0xff
				
				// Frame layout: reserved 0, N, then 13,0 as the start marker, the stuffed data,
				// and 13,255 as the end marker. The receiver below uses the same markers.
				numInPacket=2;
				
				//add Flag byte and N byte
				output_buffer[numInPacket]=parseByte(13); //add Flag byte
				numInPacket=numInPacket+1;

				output_buffer[numInPacket]=parseByte(0);  //add N byte
				numInPacket=numInPacket+1;
				
				iiusb=2;
				// Only output_packet[2] through [14] are copied. Any data byte equal to the flag
				// 13 is sent twice, so the far end cannot mistake it for a marker.
				while(iiusb<15){   
					if (output_packet[iiusb]==13)  {   //form the packet
						output_buffer[numInPacket]=13;  //add Flag byte
						numInPacket=numInPacket+1;

						output_buffer[numInPacket]=output_packet[iiusb]; //add data byte with 0x0D
						numInPacket=numInPacket+1;

					}else{

						output_buffer[numInPacket]=output_packet[iiusb];  //Add Data byte as is 
						numInPacket=numInPacket+1;

					}

					iiusb+=1;
				}//while iiusb<15

				output_buffer[numInPacket]=parseByte(13); //add Flag byte
				numInPacket=numInPacket+1;

				output_buffer[numInPacket]=parseByte(255);  //add term byte

				//Fill in N byte
				output_buffer[1]=parseByte(numInPacket);

				//reserved byte
				output_buffer[0]=parseByte(0);

				pic.write(output_buffer); //Send out output buffer

				// This is the handshake. No new request goes out until a complete reply has set
				// sendData back to 1.
				sendData=0; //only send again once a reply has been read in

				if (saveData1) {
					saveData1 = false;
					ToPic.NumDataPoints = 0;
					saveData2 = true;
				}
			} // if( sendData==1 )
			
			// Read data from microcontroller
			pic.read(input_buffer); 
			
			// Number bytes read in saved here
			byte numinbuffer=input_buffer[0];

			// If we got some data from the microcontroller
			if (numinbuffer>0) {
				// Unescape the data bytes, skipping the count byte
				int i2 = 1;
				
				// For each data byte from the microcontroller
				while( i2 < numinbuffer )
				{
					// Are we currently keeping track of a previous 0x0D byte ? (we need to drop those) 
					if( got13 == 1 )
					{
						// Did we get a 0x00 byte after a 0x0d? Then a new packet starts
						if( parseInt(input_buffer[i2])==0 ) {
							rxBufferIndex = 0;
							got13 = 0; 
						}
						// Did we get a 0xFF byte after a 0x0D? Then the packet is complete
						else if( parseInt(input_buffer[i2])==255 ) {
							  gotNewData=1;
							  rxBufferIndex = 0;
							  got13 = 0;
						}
						// The 0x0D was escaping a 0x0D
						else if( parseInt(input_buffer[i2])==13 ) {
							// Get rid of escaping flag byte
							rxBuffer[rxBufferIndex] = 13;	// But keep the escaped byte
						rxBufferIndex++;
						got13 = 0;
						}
					}
					// Was the last byte we got, not a 0x0D? (and it wasn't a 0x0d that was escaping something else)
					else {
						// Are we starting a new packet?
						if( parseInt(input_buffer[i2])==13 ) {
							// We probably got a 0x0D flag byte
							got13 = 1;
						}
						// Just regular known data, save it to the rxBuffer[]
						else {
							rxBuffer[rxBufferIndex] = parseInt(input_buffer[i2]);
							rxBufferIndex++;
							got13 = 0;
						}
					}
					
					i2=i2+1;
							
				}
					
				// Have we got a full new packet of data?			
				if(gotNewData==1){
					gotNewData=0;
					
					// Values reported by the microcontroller
					ToPic.PowerOn			= rxBuffer[0];
					// Multi-byte values arrive high byte first.
					PowerUsage				= (rxBuffer[1]<<8) + rxBuffer[2];
					DCount					= (rxBuffer[3]<<8) + rxBuffer[4];
					DFreq					= (rxBuffer[5]<<8) + rxBuffer[6];
					ToPic.gotNumDataPoints	= (rxBuffer[7]<<8) + rxBuffer[8];

					if (ToPic.gotNumDataPoints == 1) {
						// Positions are 10-bit. rxBuffer[11] carries the two high bits of each:
						// bits 3..2 for posY1 and bits 1..0 for posY2. Example: rxBuffer[9]=0x34
						// and rxBuffer[11]=0x8 give 0x34 + 0x200 = 564.
						posY1 = rxBuffer[9] + ((rxBuffer[11]&0xC) << 6);
						posY2 = rxBuffer[10] + ((rxBuffer[11]&0x3) << 8);
					}

					// Send next request right away
					readyToAsk = 1;
					sendData = 1;
					lastPacketTime = millis();
				}
			}
			
		}
		catch( Exception e) 
		{
			// The exception is printed and the loop retries on the next pass. The thread itself
			// never exits.
			if (picConnected) {
				e.printStackTrace();
			}
			println("Cannot Read From Device");
		}
		}
		
		}
	
	} // run()
} // class USBListener

// Main
static public void main( String args[] ) {
	PApplet.main( new String[] { "--bgcolor=#F0F0F0", "NuScope3_5_pong" } );
}

}
